/*
 * Lays out number formatting options: a percentage checkbox and an editable currency-symbol combo
 * always appear, and a thousands-separator checkbox and a decimal-places box appear only when
 * nodeType equals "FormItem". Selection listeners keep the percentage box, the thousands separator
 * and a non-blank currency symbol mutually exclusive, so turning one on clears the others. The
 * decimal-places box corrects its own text when it loses focus. For any other nodeType the two
 * extra fields stay null, and the shared listeners check for that before use.
 */
package info.dravedor.got.tool.display;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 数字组件
 */
public class CompositeNumber extends Composite {

    /**
     * Created only for the "FormItem" node type and null otherwise.
     */
    Text decimalPlaces_Text;
    Combo currencySymbol_Combo;
    Button percentage_Button;
    /**
     * Created only for "FormItem"; the percentage and currency listeners test it for null.
     */
    Button thousandSeperator_Button;

    public CompositeNumber(Composite parent, int style, String nodeType) {
        super(parent, style);

        this.setLayout(new FormLayout());
        // SWT.CHECK makes a checkbox with no text; the label placed to its right carries the
        // caption.
        percentage_Button = new Button(this, SWT.CHECK);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 5);
        formData.left = new FormAttachment(0, 5);
        percentage_Button.setLayoutData(formData);
        Label percentage_Label = new Label(this, SWT.NONE);
        percentage_Label.setText("使用百分比（%）");
        formData = new FormData();
        formData.top = new FormAttachment(percentage_Button, 0, SWT.TOP);
        formData.left = new FormAttachment(percentage_Button, 5, SWT.RIGHT);
        percentage_Label.setLayoutData(formData);

        Label currencySymbol_Label = new Label(this, SWT.NONE);
        formData = new FormData();
        formData.top = new FormAttachment(percentage_Label, 0, SWT.TOP);
        // A 60 px gap to the right of the percentage label puts the currency controls on the same
        // row.
        formData.left = new FormAttachment(percentage_Label, 60, SWT.RIGHT);
        currencySymbol_Label.setLayoutData(formData);
        currencySymbol_Label.setText("货币符号：");
        currencySymbol_Combo = new Combo(this, SWT.NONE);
        // Fixed at 20 × 20 px; the top sits 2 px above the label so the combo lines up with the
        // text.
        FormData fd_combo = new FormData(20, 20);
        fd_combo.top = new FormAttachment(currencySymbol_Label, -2, SWT.TOP);
        fd_combo.left = new FormAttachment(currencySymbol_Label, 3, SWT.RIGHT);
        currencySymbol_Combo.setLayoutData(fd_combo);
        // The first entry is empty, so choosing it clears the symbol without making the combo's
        // listener clear the checkboxes.
        currencySymbol_Combo.setItems(new String[]{"", "\u00a5", "$", "\uffe1", "\u20ac", "円"});

        // Putting the constant first in equals means a null nodeType just skips this block.
        if ("FormItem".equals(nodeType)) {
            thousandSeperator_Button = new Button(this, SWT.CHECK);
            formData = new FormData();
            // Second row, 20 px below the percentage checkbox and left-aligned with it.
            formData.top = new FormAttachment(percentage_Button, 20, SWT.BOTTOM);
            formData.left = new FormAttachment(percentage_Button, 0, SWT.LEFT);
            thousandSeperator_Button.setLayoutData(formData);
            Label thousandSeperator_Label = new Label(this, SWT.NONE);
            thousandSeperator_Label.setText("使用千分位分割符（,）");
            formData = new FormData();
            formData.top = new FormAttachment(thousandSeperator_Button, 0, SWT.TOP);
            formData.left = new FormAttachment(thousandSeperator_Button, 5, SWT.RIGHT);
            thousandSeperator_Label.setLayoutData(formData);

            Label decimalPlacesLabel = new Label(this, SWT.NONE);
            decimalPlacesLabel.setText("小数位数：");
            formData = new FormData();
            formData.top = new FormAttachment(thousandSeperator_Label, 0, SWT.TOP);
            // Left-aligned with the currency label, so the decimal-places field sits in the same
            // column as the currency controls.
            formData.left = new FormAttachment(currencySymbol_Label, 0, SWT.LEFT);
            decimalPlacesLabel.setLayoutData(formData);
            decimalPlaces_Text = new Text(this, SWT.BORDER | SWT.SINGLE);
            formData = new FormData(30, 20);
            formData.top = new FormAttachment(decimalPlacesLabel, -2, SWT.TOP);
            formData.left = new FormAttachment(decimalPlacesLabel, 5, SWT.RIGHT);
            decimalPlaces_Text.setLayoutData(formData);
            decimalPlaces_Text.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent event) {
                }

                @Override
                public void focusLost(FocusEvent event) {
                    String value = decimalPlaces_Text.getText();
                    if (StringUtils.isBlank(value)) {
                        decimalPlaces_Text.setText("");
                        return;
                    }
                    try {
                        Integer number = Integer.valueOf(value);
                        if (number < 0) {
                            decimalPlaces_Text.setText("0");
                        }
                    } catch (NumberFormatException e) {
                        decimalPlaces_Text.setText("");
                    }
                }
            });
            thousandSeperator_Button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Only checking the box clears the others; unchecking it leaves them as they
                    // are.
                    if (thousandSeperator_Button.getSelection()) {
                        percentage_Button.setSelection(false);
                        currencySymbol_Combo.setText("");
                    }
                }
            });
        }

        percentage_Button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (percentage_Button.getSelection()) {
                    // Null when nodeType is not "FormItem", because that checkbox was never
                    // created.
                    if (thousandSeperator_Button != null) {
                        thousandSeperator_Button.setSelection(false);
                    }
                    currencySymbol_Combo.setText("");
                }
            }
        });

        currencySymbol_Combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Choosing the empty first item leaves the checkboxes alone; only an actual symbol
                // clears them.
                if (StringUtils.isNotBlank(currencySymbol_Combo.getText())) {
                    percentage_Button.setSelection(false);
                    if (thousandSeperator_Button != null) {
                        thousandSeperator_Button.setSelection(false);
                    }
                }
            }
        });
    }

    /**
     * Empty override so SWT does not reject this subclass of Composite.
     */
    @Override
    protected void checkSubclass() {
    }
}
