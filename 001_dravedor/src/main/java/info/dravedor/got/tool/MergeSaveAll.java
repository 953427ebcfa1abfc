// SKELETON
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 保存全部("all")或全部窗体("Form")的未保存修改。
 */
public class MergeSaveAll extends Dialog {

	public MergeSaveAll(Shell parent, int style) {
		super(parent, style);
		throw new UnsupportedOperationException("skeleton");
	}

	public Object open(String type) {
		throw new UnsupportedOperationException("skeleton");
	}
}
