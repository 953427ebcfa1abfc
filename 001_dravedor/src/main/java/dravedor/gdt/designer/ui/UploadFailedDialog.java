/*
 * A small prompt that shows a list of file names and reports whether the user confirmed. open()
 * builds the window, runs the event loop until the window is disposed, and then returns result,
 * which only the confirm button sets to true. Closing the window any other way returns false. The
 * names sit in a one-column table that stays hidden until the details button reveals it and
 * enlarges the window.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.SWTUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class UploadFailedDialog {
	private Shell shell;

	private List<String> fileNames;

	/**
	 * The list is iterated when the content is built, so it must not be null; an empty list leaves
	 * the table empty.
	 */
	public UploadFailedDialog(List<String> fileNames) {
		this.fileNames = fileNames;
	}

	/**
	 * Stays false unless the confirm button is pressed.
	 */
	private boolean result = false;

	/**
	 * Open the window.
	 */
	public boolean open() {
		createContent();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the application window.
	 */
	protected void createContent() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), 208);
		shell.setText("提示");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(130));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centers the window on the primary monitor; for example, a shell 280 wide on a monitor
		// 1920 wide at x 0 gets x = 820.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Label label = new Label(shell, SWT.CENTER);
		label.setText("未找到相匹配层");
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		label.setLayoutData(formData);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, true));
		formData = new FormData();
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.top = new FormAttachment(label, SWTUtils.zoom(10), SWT.BOTTOM);
		buttonComposite.setLayoutData(formData);
		Button confirm = new Button(buttonComposite, SWT.PUSH);
		confirm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		confirm.setText("确认");

		Button detail = new Button(buttonComposite, SWT.PUSH);
		detail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detail.setText("详情>>");

		// Built hidden; the details button toggles the table and the window height together.
		Table table = new Table(shell, SWT.BORDER);
		formData = new FormData();
		formData.top = new FormAttachment(buttonComposite, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		table.setLayoutData(formData);
		table.setVisible(false);
		table.setHeaderVisible(true);

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("文件名");
		column.setWidth(SWTUtils.zoom(200));

		for (String tableName : fileNames) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(tableName);
		}

		confirm.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Set before closing so that open() returns true once the loop ends.
				result = true;
				shell.close();
			}
		});
		
		detail.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Collapsing restores the initial height of 130, and expanding grows the window to
				// 300 so the table below the buttons has room.
				if (table.isVisible()) {
					table.setVisible(false);
					detail.setText("详情>>");
					shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(130));
				} else {
					table.setVisible(true);
					detail.setText("<<隐藏");
					shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(300));
				}
			}
		});
	}
}
