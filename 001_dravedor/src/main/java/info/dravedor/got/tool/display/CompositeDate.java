/*
 * Presents nine date format patterns in a bordered list that fills the composite with 5 px
 * margins. They range from a bare year to full dates written with dashes, slashes or no separator.
 * The list is public, and nothing here selects an entry or reacts to a choice.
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
 * 日期组件
 */
public class CompositeDate extends Composite {

    public Text text;
    public List list;


    public CompositeDate(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());
        {
            list = new List(this, SWT.BORDER | SWT.V_SCROLL);
            FormData fd_list = new FormData();
            fd_list.top = new FormAttachment(0, 5);
            fd_list.left = new FormAttachment(0, 5);
            fd_list.right = new FormAttachment(100, -5);
            fd_list.bottom = new FormAttachment(100, -5);
            list.setLayoutData(fd_list);
            // The order of the add calls sets both the display order and the index that a List
            // selection reports.
            list.add("yyyy");
            list.add("MM-dd");
            list.add("MM/dd");
            list.add("yyyy-MM");
            list.add("yyyyMMdd");
            list.add("yyyy-MM-dd");
            list.add("yyyy/MM/dd");
            list.add("yyyy-M-d");
            list.add("yyyy/M/d");
        }
    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }
}
