// SKELETON
package info.dravedor.got.ui;

import java.math.BigDecimal;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT视图的内容：进度条、工具按钮、标题和状态行、属性表。
 */
public class ConfigComposite extends Composite {

	public static ConfigComposite configComposite;

	public static LoadProgressBar progressBar;

	public static int tableNum;

	public static int fromNum;

	public static int selectNum;

	public static BigDecimal DPIZOOM;

	public Button button_label;

	public Button button_restart;

	public Label text_Label_title;

	public Label layer_label;

	public Table table;

	public ConfigComposite(Composite parent, int style) {
		super(parent, style);
		throw new UnsupportedOperationException("skeleton");
	}

	public static void text_static_info() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void init() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void buttonEnable(boolean enable) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void set_text_Label_title(TreeItem item) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void set_text_op_info(String info) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setUnsavedText() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setLayerChange() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void reloadAfterChange() {
		throw new UnsupportedOperationException("skeleton");
	}


	/**
	 * 视图顶部的加载进度条(带提示文字)。
	 */
	public static class LoadProgressBar extends Composite {

		public LoadProgressBar(Composite parent, int style) {
			super(parent, style);
			throw new UnsupportedOperationException("skeleton");
		}

		public void setShellText(String text) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setProgressBar(int percent) {
			throw new UnsupportedOperationException("skeleton");
		}
	}
}
