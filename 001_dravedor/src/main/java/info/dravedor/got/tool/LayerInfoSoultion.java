// SKELETON
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 解决方案信息操作(按action执行)。
 */
public class LayerInfoSoultion extends Dialog {

	public LayerInfoSoultion(Shell parent, int style, String action) {
		super(parent, style);
		throw new UnsupportedOperationException("skeleton");
	}

	public Object open() {
		throw new UnsupportedOperationException("skeleton");
	}
}
