/*
 * Asks for a lower and an upper bound, then opens the result dialog with them. The constructor
 * stores the key prefix and the layer, and open builds a modal shell and runs the event loop until
 * it is disposed. Pressing search reads both text fields, creates the result dialog with the
 * stored prefix and layer, closes this shell, and opens the result dialog from inside the
 * listener.
 */
package info.dravedor.got.tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 描述 查询范围
 */
public class UserSerachRange extends Dialog {
	protected Object result;
	public Shell shell;
	protected final String prefix;
	protected final String high;
	/**
	 * Set only when search is pressed; holds the result dialog opened from this one.
	 */
	UserSerachForm serachForm = null;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public UserSerachRange(Shell parent, int style, String pre, String lay) {
		super(parent, style);
		prefix = pre;
		high = lay;
		setText("设置查询范围");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// APPLICATION_MODAL is added to the caller's style, so the application's other windows are
		// blocked while the range is being set.
		shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
		shell.setSize(275, 275);
		shell.setText(getText());
		shell.setLayout(new FormLayout());
		shell.setLocation(600, 350);

		Label formLable = new Label(shell, SWT.FLAT);
		FormData formData = new FormData();
		formLable.setText("最小值:");
		formData.top = new FormAttachment(shell, 40, SWT.TOP);
		formData.left = new FormAttachment(shell, 40, SWT.LEFT);
		formLable.setLayoutData(formData);

		final Text formText = new Text(shell, SWT.FLAT | SWT.BORDER);
		// Five characters match the five-digit numbers the search compares, and the defaults 0 and
		// 99999 cover the full range.
		formText.setTextLimit(5);
		formText.setText("0");
		formData = new FormData(100, 22);
		formData.top = new FormAttachment(formLable, -3, SWT.TOP);
		formData.left = new FormAttachment(formLable, 7, SWT.RIGHT);
		formText.setLayoutData(formData);
		formText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Allows an edit only when its text occurs inside "0123456789". A single digit
				// passes, a deletion passes because the empty string is found at index 0, and a
				// pasted "21" is rejected.
				e.doit = "0123456789".indexOf(e.text) >= 0;
			}
		});

		Label toLable = new Label(shell, SWT.FLAT);
		formData = new FormData();
		toLable.setText("最大值:");
		// Rows are placed by offsets from the first label's top: 60 pixels down for the second
		// label and 120 for the buttons.
		formData.top = new FormAttachment(formLable, 60, SWT.TOP);
		formData.left = new FormAttachment(shell, 40, SWT.LEFT);
		toLable.setLayoutData(formData);

		final Text toText = new Text(shell, SWT.FLAT | SWT.BORDER);
		toText.setTextLimit(5);
		toText.setText("99999");
		formData = new FormData(100, 22);
		formData.top = new FormAttachment(toLable, -3, SWT.TOP);
		formData.left = new FormAttachment(toLable, 7, SWT.RIGHT);
		toText.setLayoutData(formData);
		toText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				e.doit = "0123456789".indexOf(e.text) >= 0;
			}
		});

		Button search = new Button(shell, SWT.FLAT);
		search.setText("查询");
		formData = new FormData(75, 35);
		formData.top = new FormAttachment(formLable, 120, SWT.TOP);
		formData.left = new FormAttachment(shell, 40, SWT.LEFT);
		search.setLayoutData(formData);

		Button cancel = new Button(shell, SWT.FLAT);
		cancel.setText("取消");
		formData = new FormData(75, 35);
		formData.top = new FormAttachment(formLable, 120, SWT.TOP);
		formData.right = new FormAttachment(100, -40);
		cancel.setLayoutData(formData);

		search.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				String formNum = formText.getText();
				String toNum = toText.getText();
				// Field values are passed as typed, so an empty field reaches the result dialog as
				// an open bound.
				serachForm = new UserSerachForm(getParent(),
						SWT.DIALOG_TRIM | SWT.RESIZE, prefix, high, formNum,
						toNum);
				// This shell is closed before the result dialog's open is called, and that call
				// blocks until the result dialog is disposed.
				shell.close();
				serachForm.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				shell.close();
			}

		});

		cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
	}
}
