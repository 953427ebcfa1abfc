/*
 * Builds a white panel with two groups: one holds editable horizontal and vertical alignment
 * combos, and the other holds a colour picker button that starts black. getJson turns each
 * non-blank combo choice into an English keyword under its own key. reset clears both combos and
 * sets the colour back to black. Neither getJson nor any other method here reads the colour
 * picker's value.
 */
package info.dravedor.got.tool.display;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 显示内容的组件
 */
public class AlignmentComposite extends Composite {

    /**
     * Offers the choices 靠左, 居中 and 靠右; getText turns them into "Left", "Center" and "Right".
     */
    Combo horizontalAlignment_combo;
    Combo verticalAlignment_combo;
    ColorSelector colorEditor;

    public AlignmentComposite(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());
        // INHERIT_FORCE makes every child, including the groups and labels, paint with the white
        // background set on the next line.
        setBackgroundMode(SWT.INHERIT_FORCE);
        setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        Group alignment_Group = new Group(this, SWT.NONE);
        alignment_Group.setText("  对齐方式  ");
        alignment_Group.setLayout(new FormLayout());
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 5);
        formData.left = new FormAttachment(0, 10);
        // Attaching to 100 % with offset -10 stretches the group to the panel width less 10 px on
        // each side; the colour group uses the same margins, so the two line up.
        formData.right = new FormAttachment(100, -10);
        alignment_Group.setLayoutData(formData);
        Label horizontalAlignment_Label = new Label(alignment_Group, SWT.NONE);
        formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.bottom = new FormAttachment(100, -10);
        formData.left = new FormAttachment(0, 10);
        horizontalAlignment_Label.setLayoutData(formData);
        horizontalAlignment_Label.setText("水平对齐：");
        horizontalAlignment_combo = new Combo(alignment_Group, SWT.NONE);
        horizontalAlignment_combo.setItems(new String[]{"靠左", "居中", "靠右"});
        // FormData(50, 20) fixes the combo at 50 px wide and 20 px high; its top sits 5 px above
        // the label's top so the taller combo lines up with the text.
        formData = new FormData(50, 20);
        formData.top = new FormAttachment(horizontalAlignment_Label, -5, SWT.TOP);
        formData.left = new FormAttachment(horizontalAlignment_Label, 0, SWT.RIGHT);
        horizontalAlignment_combo.setLayoutData(formData);

        Label verticalAlignment_Label = new Label(alignment_Group, SWT.NONE);
        formData = new FormData();
        formData.top = new FormAttachment(horizontalAlignment_Label, 0, SWT.TOP);
        // Places the vertical label 20 px right of the horizontal combo, on the same row and top
        // edge as the horizontal label.
        formData.left = new FormAttachment(horizontalAlignment_combo, 20, SWT.RIGHT);
        verticalAlignment_Label.setLayoutData(formData);
        verticalAlignment_Label.setText("垂直对齐：");
        verticalAlignment_combo = new Combo(alignment_Group, SWT.NONE);
        verticalAlignment_combo.setItems(new String[]{"靠上", "居中", "靠下"});
        formData = new FormData(50, 20);
        formData.top = new FormAttachment(horizontalAlignment_combo, 0, SWT.TOP);
        formData.left = new FormAttachment(verticalAlignment_Label, 0, SWT.RIGHT);
        verticalAlignment_combo.setLayoutData(formData);

        Group color_Group = new Group(this, SWT.NONE);
        color_Group.setText("  颜色  ");
        color_Group.setLayout(new FormLayout());
        formData = new FormData();
        // Anchors the colour group 5 px below the bottom of the alignment group, so it moves down
        // if that group grows taller.
        formData.top = new FormAttachment(alignment_Group, 5, SWT.BOTTOM);
        formData.left = new FormAttachment(0, 10);
        formData.right = new FormAttachment(100, -10);
        color_Group.setLayoutData(formData);
        colorEditor = new ColorSelector(color_Group);
        colorEditor.setColorValue(new RGB(0, 0, 0));
        // ColorSelector creates its own button inside color_Group, so only that button needs
        // layout data.
        Button color_Button = colorEditor.getButton();
        formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.bottom = new FormAttachment(100, -10);
        formData.left = new FormAttachment(0, 10);
        color_Button.setLayoutData(formData);
    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Empty combo text makes getJson leave out both keys; the colour goes back to the same black
     * set in the constructor.
     */
    public void reset() {
        horizontalAlignment_combo.setText("");
        verticalAlignment_combo.setText("");
        colorEditor.setColorValue(new RGB(0, 0, 0));
    }

    /**
     * Builds a new object on each call. Example: horizontal "居中" with a blank vertical gives
     * {"HorizontalAlignment":"Center"} and no VerticalAlignment key; both combos blank give an
     * empty object.
     */
    public JSONObject getJson() {
        JSONObject alignmentJson = new JSONObject();
        // The blank test looks at the raw combo text. Because the combos are editable, typed text
        // outside the list passes the test and is stored as the "" that getText returns for it.
        if (StringUtils.isNotBlank(horizontalAlignment_combo.getText())) {
            alignmentJson.put("HorizontalAlignment", getText(horizontalAlignment_combo.getText()));
        }
        if (StringUtils.isNotBlank(verticalAlignment_combo.getText())) {
            alignmentJson.put("VerticalAlignment", getText(verticalAlignment_combo.getText()));
        }
        return alignmentJson;
    }

    /**
     * Maps one displayed choice to its keyword. "居中" gives "Center" in either combo, and any
     * unmatched text falls to the default branch and returns "".
     */
    private String getText(String text) {
        String returnStr = "";
        switch (text) {
            case "靠上":
                returnStr = "Top";
                break;
            case "居中":
                returnStr = "Center";
                break;
            case "靠下":
                returnStr = "Bottom";
                break;
            case "靠左":
                returnStr = "Left";
                break;
            case "靠右":
                returnStr = "Right";
                break;
            default:
                break;
        }
        return returnStr;
    }
}
