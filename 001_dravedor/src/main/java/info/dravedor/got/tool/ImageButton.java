/*
 * A Canvas that draws one image at its top-left corner, switches to a second image while the mouse
 * is over it, and fires SWT.Selection when the left button is released inside it. The enter and
 * exit listeners set the hover flag and request a redraw, and the paint listener reads the flag.
 * Its preferred size is the normal image's size.
 */
package info.dravedor.got.tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 图片按钮：鼠标悬停时换图，在按钮上松开左键时选中。
 */
public class ImageButton extends Canvas {

	private final Image image;

	private final Image hoverImage;

	private boolean hover;

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, SWT.NONE);
		this.image = image;
		this.hoverImage = hoverImage;
		addPaintListener(e -> {
			Image current = hover && hoverImage != null ? hoverImage : image;
			if (current != null) {
				e.gc.drawImage(current, 0, 0);
			}
		});
		addListener(SWT.MouseEnter, e -> {
			hover = true;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			hover = false;
			redraw();
		});
		addListener(SWT.MouseUp, e -> {
			// Checking the release point lets a press be cancelled by moving off the button before
			// releasing.
			if (e.button == 1 && getClientArea().contains(e.x, e.y)) {
				notifyListeners(SWT.Selection, e);
			}
		});
	}

	public void addSelectionListener(SelectionListener listener) {
		// The untyped Selection event is wrapped in a SelectionEvent for the typed listener.
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (image == null) {
			return super.computeSize(wHint, hHint, changed);
		}
		// The size hints are ignored once an image is set: the size is the normal image's bounds.
		return new Point(image.getBounds().width, image.getBounds().height);
	}
}
