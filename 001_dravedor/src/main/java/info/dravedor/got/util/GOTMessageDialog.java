// SKELETON
package info.dravedor.got.util;

import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.ProgressBarExchangeLayer;
import info.dravedor.got.tool.SearchTreeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * GOT视图的消息框和小对话框；登记打开的窗口以便统一显示、隐藏和关闭。
 */
public class GOTMessageDialog {

	private static Logger log = Logger.getLogger(GOTMessageDialog.class);

	/** 工作台窗口，对话框的父窗口(ConfigComposite设置) */
	public static Shell shell;

	/** 打开的GOT窗口，随GOT透视图显示、隐藏，重新加载时关闭 */
	public static List<Shell> shells = new ArrayList<Shell>();

	public static void alert(String message) {
		inUIThread(() -> MessageDialog.openWarning(parent(), "提示", message));
	}

	public static void alert(Exception e) {
		log.error("", e);
		alert(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public static void info(String message) {
		inUIThread(() -> MessageDialog.openInformation(parent(), "提示", message));
	}

	/**
	 * 在不阻塞的窗口中显示只读文本(XML、日志、结果)
	 */
	public static void showXmlInfo(String text, String title) {
		inUIThread(() -> {
			Shell xmlShell = new Shell(parent(), SWT.SHELL_TRIM);
			xmlShell.setText(title);
			xmlShell.setLayout(new FillLayout());
			Text xmlText = new Text(xmlShell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			xmlText.setText(text == null ? "" : text);
			xmlShell.setSize(SWTUtils.zoom(700), SWTUtils.zoom(500));
			SWTUtils.showInScreenCenter(xmlShell);
			shells.add(xmlShell);
			xmlShell.open();
		});
	}

	public static void showModifyDim() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String typeSelector(List<String> types) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * 关闭全部GOT窗口
	 */
	public static void colse() {
		for (Shell openShell : new ArrayList<Shell>(shells)) {
			if (!openShell.isDisposed()) {
				openShell.close();
			}
		}
		shells.clear();
	}

	/**
	 * 显示GOT窗口；有意隐藏的(data "Visible"为false，如切换编辑范围时的对话框)除外
	 */
	public static void showShells() {
		for (Shell openShell : shells) {
			if (!openShell.isDisposed() && !Boolean.FALSE.equals(openShell.getData("Visible"))) {
				openShell.setVisible(true);
			}
		}
	}

	public static void hideShells() {
		for (Shell openShell : shells) {
			if (!openShell.isDisposed()) {
				openShell.setVisible(false);
			}
		}
	}

	/**
	 * 编辑范围改变后：显示加载窗口，主树重新加载模型(加载完后关闭该窗口)
	 */
	public static void showExchangeLayer() {
		ProgressBarExchangeLayer.barExchangeLayer = new ProgressBarExchangeLayer(parent());
		FormDataSyn.treeUis.get(0).refreshGOTTree();
	}

	/**
	 * 查找节点(Ctrl+F)：输入的id、A.B或中文名称，取消时为null
	 */
	public static String searchTreeItem() {
		return new SearchTreeItem(parent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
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

	private static Shell parent() {
		return shell != null && !shell.isDisposed() ? shell : Display.getDefault().getActiveShell();
	}

	private static void inUIThread(Runnable runnable) {
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}
}
