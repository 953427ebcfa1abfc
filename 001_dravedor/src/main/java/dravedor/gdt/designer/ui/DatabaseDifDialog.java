/*
 * Shows database structure errors grouped by table. The constructor groups the error maps by their
 * "tableName" value, dropping null maps and maps without one. open builds the window with
 * createContent and then runs the event loop until the window is closed. The left tree holds one
 * node per table under a single root, and selecting a node fills the right-hand table with the
 * "description" of each of that table's entries.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.util.ComposeIMG;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 数据库结构差异显示界面
 * @ClassName DatabaseDifDialog
 */
public class DatabaseDifDialog {

	private Shell shell;
	private Shell parentShell;
	private Tree tree;
	/**
	 * Table name mapped to its error entries; groupingBy keeps each group's entries in input
	 * order, but its default map gives no fixed order of table names, so tree nodes need not
	 * follow the input.
	 */
	private Map<String, List<Map<String,Object>>> tables;

	public DatabaseDifDialog(Window parentWindow, List<Map<String,Object>> errorInfos) {
		this.parentShell = parentWindow.getShell();
		this.tables = errorInfos.stream().filter(e -> e != null && e.get("tableName") != null)
				.collect(Collectors.groupingBy(e -> (String) e.get("tableName")));
	}

	private void createContent() {

		Display.getCurrent();
		shell = new Shell(parentShell, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
		shell.setText("数据结构差异");

		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(700), SWTUtils.zoom(400));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centers the window on the primary monitor: a 700x400 window on a 1920x1080 monitor at
		// 0,0 lands at 610,340.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		SashForm mainComposite = new SashForm(shell, SWT.HORIZONTAL);

		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());

		tree = new Tree(mainComposite, SWT.BORDER | SWT.MULTI);

		TreeItem rootDatabase = new TreeItem(tree, SWT.NONE);
		rootDatabase.setText("数据库结构错误");
		rootDatabase.setImage(ComposeIMG.drawImgDef("DbGOTDiff"));
		Font font = new Font(Display.getCurrent(), "Consolas", 10, SWT.BOLD);
		// The font is an operating-system resource, so it is released when the window is disposed.
		shell.addDisposeListener(ev -> font.dispose());

		final Table detailTable = new Table(mainComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		detailTable.setHeaderVisible(true);
		detailTable.setLinesVisible(true);

		TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 0);
		descriptionColumn.setText("描述");
		descriptionColumn.setWidth(SWTUtils.zoom(450));

		for (String tableId : tables.keySet()) {
			TreeItem treeItem = new TreeItem(rootDatabase, SWT.NONE);
			treeItem.setText(tableId);
			treeItem.setFont(font);
			// Every group holds at least one entry, so get(0) exists; only the first entry's
			// "tableId" decides the icon.
			if (tables.get(tableId).get(0).get("tableId") == null) {
				treeItem.setImage(ComposeIMG.drawImgDef("DeleteDB"));
			} else {
				treeItem.setImage(ComposeIMG.drawImgDef("Synchro"));
			}
		}

		rootDatabase.setExpanded(true);

		this.tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cleared first so rows from a previous selection don't accumulate.
				detailTable.removeAll();
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0)
					return;
				// With several nodes selected only the first is shown; the root node, whose text
				// is no table name, leaves the detail table empty.
				TreeItem select = selection[0];
				if (!tables.containsKey(select.getText()))
					return;
				List<Map<String,Object>> errorInfos = tables.get(select.getText());
				for (Map<String,Object> map : errorInfos) {
					TableItem rowItem = new TableItem(detailTable, SWT.NONE);
					rowItem.setText(0, (String) map.get("description"));
				}
			}
		});
	}


	public void open() {
		createContent();
		
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}

}
