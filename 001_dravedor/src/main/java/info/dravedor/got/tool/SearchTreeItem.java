/*
 * Shows a small search dialog that asks for a node id or name and returns what was typed. open()
 * builds the widgets through createContents, then runs its own event loop until the shell is
 * disposed, and returns result. Pressing Enter in the text field or clicking confirm stores the
 * text in result and closes the shell. Cancel disposes the shell without touching result, so the
 * caller gets null. The shell is also added to the shared GOTMessageDialog.shells collection.
 */
package info.dravedor.got.tool;

import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchTreeItem extends Dialog {

    /**
     * Stays null unless Enter or the confirm button stores the field's text, so cancel or closing
     * the window returns null.
     */
    protected String result;
    protected Shell shell;
    private Text text;

    public SearchTreeItem(Shell parent, int style) {
        super(parent, style);
        setText("按节点id或中文名称查找");
    }

    /**
     * createContents must run before shell is used here, because it is what creates shell; the
     * loop keeps this call blocked until the shell is disposed.
     */
    public String open() {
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

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(300, 145);
        shell.setText(getText());

        Monitor primary = shell.getMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();
        // Centers the fixed 300x145 shell on its monitor; for a 1920x1080 monitor at origin 0,0
        // this gives x = (1920 - 300) / 2 = 810 and y = (1080 - 145) / 2 = 467.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        Label lblNewLabel = new Label(shell, SWT.NONE);
        lblNewLabel.setBounds(10, 10, 118, 17);
        lblNewLabel.setText("请输入节点id或名称");

        text = new Text(shell, SWT.BORDER);
        text.setBounds(61, 33, 201, 23);
        text.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Only the Return key code is matched; any other key is ignored, and an empty
                // field still returns an empty string rather than null.
                if (e.keyCode == SWT.CR) {
                    result = text.getText();
                    shell.close();
                }
            }
        });

        Label lblNewLabel_1 = new Label(shell, SWT.NONE);
        lblNewLabel_1.setBounds(48, 36, 12, 17);
        lblNewLabel_1.setText("*");
        lblNewLabel_1.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

        Button btnconfirm = new Button(shell, SWT.NONE);
        btnconfirm.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                result = text.getText();
                shell.close();
            }
        });
        btnconfirm.setBounds(48, 79, 80, 27);
        btnconfirm.setText("确定");

        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                shell.dispose();
            }
        });
        btnCancel.setBounds(170, 79, 80, 27);
        btnCancel.setText("取消");

        GOTMessageDialog.shells.add(shell);
    }

}
