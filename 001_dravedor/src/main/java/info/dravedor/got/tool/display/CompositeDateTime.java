/*
 * Lists ten date and time format patterns in a bordered, scrolling list that fills the composite.
 * They range from year alone through date with hours, minutes and seconds to time-only and
 * month-day-time forms. Unlike the other list panels, its list and text fields have package
 * access, so only classes in this package can reach them.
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
 * 组件
 */
public class CompositeDateTime extends Composite {
    List list;
    Text text;

    public CompositeDateTime(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());
        {
            list = new List(this, SWT.BORDER | SWT.V_SCROLL);
            FormData fd_list = new FormData();
            // A 5 px inset on every side; the list resizes with the composite.
            fd_list.top = new FormAttachment(0, 5);
            fd_list.left = new FormAttachment(0, 5);
            fd_list.right = new FormAttachment(100, -5);
            fd_list.bottom = new FormAttachment(100, -5);
            list.setLayoutData(fd_list);
            // The order of the add calls sets both the display order and the index that a
            // selection reports.
            list.add("yyyy");
            list.add("yyyy-MM");
            list.add("yyyy-MM-dd");
            list.add("MM-dd");
            list.add("yyyy-MM-dd HH:mm");
            list.add("yyyy-MM-dd HH:mm:ss");
            list.add("HH:mm:ss");
            list.add("HH:mm");
            list.add("MM-dd HH:mm");
            list.add("MM-dd HH:mm:ss");
        }

    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }
}
