/*
 * Fills the composite with a bordered, vertically scrolling list of three boolean display pairs,
 * each written as two outcomes joined by a colon, such as "true:false" or "0:1". The list is
 * public, and no code here sets a selection or reacts to one.
 */
package info.dravedor.got.tool.display;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * 显示内容的组件
 */
public class CompositeBoolean extends Composite {

    public List list;
    public Text text;


    public CompositeBoolean(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());
        {
            list = new List(this, SWT.BORDER | SWT.V_SCROLL);
            // Offsets of 5 and -5 against 0 % and 100 % keep a 5 px margin on every side while the
            // list resizes with the composite.
            FormData fd_list = new FormData();
            fd_list.top = new FormAttachment(0, 5);
            fd_list.left = new FormAttachment(0, 5);
            fd_list.right = new FormAttachment(100, -5);
            fd_list.bottom = new FormAttachment(100, -5);
            list.setLayoutData(fd_list);
            list.add("true:false");
            list.add("0:1");
            list.add("是:否");
        }
    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }
}
