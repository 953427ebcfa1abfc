/*
 * Offers two time formats, one with seconds and one without, in a bordered, scrolling list that
 * fills the composite. The list is public, and no listener or default selection is set here.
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
public class CompositeTime extends Composite {

    public List list;
    public Text text;


    public CompositeTime(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());
        {
            list = new List(this, SWT.BORDER | SWT.V_SCROLL);
            FormData fd_list = new FormData();
            // The top edge uses offset 0 instead of the 5 px used by the other list panels, so
            // this list sits flush against the top while keeping 5 px on the other sides.
            fd_list.top = new FormAttachment(0, 0);
            fd_list.left = new FormAttachment(0, 5);
            fd_list.right = new FormAttachment(100, -5);
            fd_list.bottom = new FormAttachment(100, -5);
            list.setLayoutData(fd_list);
            list.add("HH:mm:ss");
            list.add("HH:mm");
        }
    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }
}
