/*
 * Shows a map of table names to conflict descriptions as a two-column table in a modal child shell
 * of the given window. The constructor only stores the parent shell and the map, and open() builds
 * the widgets on each call.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.SWTUtils;

import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 列出数据库数据冲突：升级后的表结构放不下库中已有数据的表及其冲突说明。
 */
public class DatabaseConflictDialog {

	private Shell parentShell;

	private Map<String, String> dataConflicts;

	public DatabaseConflictDialog(Window parentWindow, Map<String, String> dataConflicts) {
		this.parentShell = parentWindow.getShell();
		this.dataConflicts = dataConflicts;
	}

	/**
	 * 在父窗口的线程上打开，关闭前不返回。
	 */
	public void open() {
		Shell shell = new Shell(parentShell, SWT.CLOSE | SWT.MIN | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("数据冲突");
		shell.setLayout(new FillLayout());
		// Sizes go through SWTUtils.zoom, so 700 by 300 stays 700 by 300 at 96 DPI and becomes
		// 1400 by 600 at 192 DPI.
		shell.setSize(SWTUtils.zoom(700), SWTUtils.zoom(300));

		Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
		tableColumn.setText("表");
		tableColumn.setWidth(SWTUtils.zoom(200));
		TableColumn descriptionColumn = new TableColumn(table, SWT.LEFT);
		descriptionColumn.setText("冲突描述");
		descriptionColumn.setWidth(SWTUtils.zoom(480));
		// Rows follow the map's own iteration order, and an empty map gives a table with headers
		// only.
		for (Map.Entry<String, String> conflict : dataConflicts.entrySet()) {
			new TableItem(table, SWT.NONE).setText(new String[] { conflict.getKey(), conflict.getValue() });
		}

		shell.open();
		Display display = shell.getDisplay();
		// Runs the parent display's event loop here, so open() returns only once the user has
		// closed this shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
