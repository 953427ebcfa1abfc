// SKELETON
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 层和模块信息操作(按action执行)。
 */
public class LayerInfo extends Dialog {

	public LayerInfo(Shell parent, int style, String action) {
		super(parent, style);
		throw new UnsupportedOperationException("skeleton");
	}

	public Object open() {
		throw new UnsupportedOperationException("skeleton");
	}
}
