// SKELETON
package info.dravedor.got.util;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.widgets.Shell;

/**
 * GOT视图的消息框和小对话框；登记打开的窗口以便统一显示、隐藏和关闭。
 */
public class GOTMessageDialog {

	public static Shell shell;

	public static List<Shell> shells;

	public static void alert(String message) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void alert(Exception e) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void info(String message) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showXmlInfo(String text, String title) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showModifyDim() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String typeSelector(List<String> types) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void colse() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showShells() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void hideShells() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showExchangeLayer() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String searchTreeItem() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showEnterNodeRef(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void modifyExtendsDialog(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String displayStyleDialog(String orgText, String nodeType, String type) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String fileTypeSelect(String orgText) {
		throw new UnsupportedOperationException("skeleton");
	}
}
