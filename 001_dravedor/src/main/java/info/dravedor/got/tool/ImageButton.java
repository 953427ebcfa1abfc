// SKELETON
package info.dravedor.got.tool;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 图片按钮：鼠标悬停时换图。
 */
public class ImageButton extends Canvas {

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, 0);
		throw new UnsupportedOperationException("skeleton");
	}

	public void addSelectionListener(SelectionListener listener) {
		throw new UnsupportedOperationException("skeleton");
	}
}
