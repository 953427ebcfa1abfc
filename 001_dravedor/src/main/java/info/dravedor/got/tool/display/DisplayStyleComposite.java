/*
 * Edits a display style that is stored as a JSON string. The constructor picks one format editor
 * from the type name's prefix and adds the alignment and color editor. It then loads the original
 * JSON into the widgets through setValue. getValue reads the widgets back into an
 * insertion-ordered JSONObject and returns "" when nothing is set. formats and number are never
 * both set, and both stay null for types without a format editor.
 */
package info.dravedor.got.tool.display;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * 显示样式(DisplayStyle)的编辑内容：按节点的type取格式组件(日期、时间、数字、布尔、按钮)，下面是对齐和颜色。
 * 值为JSON，如{"Format":"yyyy-MM-dd","HorizontalAlignment":"Left","Color":"#FF0000"}，什么都不设时为空。
 */
public class DisplayStyleComposite extends Composite {

	/**
	 * Maps stored alignment keys to the labels shown in the combos; a key not listed here shows as
	 * an empty combo.
	 */
	private static final Map<String, String> ALIGNMENTS = new HashMap<String, String>();

	static {
		ALIGNMENTS.put("Left", "靠左");
		ALIGNMENTS.put("Center", "居中");
		ALIGNMENTS.put("Right", "靠右");
		ALIGNMENTS.put("Top", "靠上");
		ALIGNMENTS.put("Bottom", "靠下");
	}

	private final AlignmentComposite alignment;

	/** 格式列表(日期、时间、布尔、按钮)，数字时为null */
	private List formats;

	private CompositeNumber number;

	public DisplayStyleComposite(Composite parent, String nodeType, String type, String orgText) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		String typeName = StringUtils.defaultString(type);
		Composite format = null;
		// DateTime is tested before Date because every DateTime name also starts with Date; in the
		// other order DateTime would get the date-only editor.
		if (typeName.startsWith("DateTime")) {
			CompositeDateTime dateTime = new CompositeDateTime(this, SWT.NONE);
			formats = dateTime.list;
			format = dateTime;
		} else if (typeName.startsWith("Date")) {
			CompositeDate date = new CompositeDate(this, SWT.NONE);
			formats = date.list;
			format = date;
		} else if (typeName.startsWith("Time")) {
			CompositeTime time = new CompositeTime(this, SWT.NONE);
			formats = time.list;
			format = time;
		} else if (typeName.matches("(Integer|Long|Decimal|Real).*")) {
			number = new CompositeNumber(this, SWT.NONE, nodeType);
			format = number;
		} else if (typeName.startsWith("Boolean")) {
			CompositeBoolean bool = new CompositeBoolean(this, SWT.NONE);
			formats = bool.list;
			format = bool;
		} else if (typeName.equals("Button")) {
			CompositeButton button = new CompositeButton(this, SWT.NONE);
			formats = button.list;
			format = button;
		}
		if (format != null) {
			format.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		alignment = new AlignmentComposite(this, SWT.NONE);
		// Without a format editor the alignment part also takes the free vertical space.
		alignment.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, format == null));
		// A blank original gives an empty object, so setValue only applies default values.
		setValue(StringUtils.isBlank(orgText) ? new JSONObject() : JSON.parseObject(orgText));
	}

	private void setValue(JSONObject value) {
		if (formats != null && value.containsKey("Format")) {
			// A stored format that is not in the list leaves nothing selected, and getValue then
			// drops Format.
			formats.setSelection(new String[] { value.getString("Format") });
		}
		if (number != null) {
			number.percentage_Button.setSelection(value.getBooleanValue("Percentage"));
			number.currencySymbol_Combo.setText(StringUtils.defaultString(value.getString("CurrencySymbol")));
			// When the number editor has no thousand-separator button, neither that flag nor the
			// decimal places are loaded.
			if (number.thousandSeperator_Button != null) {
				number.thousandSeperator_Button.setSelection(value.getBooleanValue("ThousandSeperator"));
				number.decimalPlaces_Text.setText(StringUtils.defaultString(value.getString("DecimalPlaces")));
			}
		}
		setAlignment(alignment.horizontalAlignment_combo, value.getString("HorizontalAlignment"));
		setAlignment(alignment.verticalAlignment_combo, value.getString("VerticalAlignment"));
		String color = value.getString("Color");
		// Only #RRGGBB is accepted; #FF8000 parses to 0xFF8000 and splits into red 255, green 128
		// and blue 0. Any other form leaves the editor's color unchanged.
		if (color != null && color.matches("#[0-9A-Fa-f]{6}")) {
			int rgb = Integer.parseInt(color.substring(1), 16);
			alignment.colorEditor.setColorValue(new RGB(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF));
		}
	}

	private static void setAlignment(Combo combo, String value) {
		combo.setText(StringUtils.defaultString(ALIGNMENTS.get(value)));
	}

	/**
	 * 编辑的显示样式，什么都不设时为""
	 */
	public String getValue() {
		// true keeps insertion order, so keys come out as Format, the number keys, alignment, then
		// Color.
		JSONObject value = new JSONObject(true);
		if (formats != null && formats.getSelectionCount() > 0) {
			value.put("Format", formats.getSelection()[0]);
		}
		if (number != null) {
			if (number.percentage_Button.getSelection()) {
				value.put("Percentage", true);
			}
			if (StringUtils.isNotBlank(number.currencySymbol_Combo.getText())) {
				value.put("CurrencySymbol", number.currencySymbol_Combo.getText());
			}
			if (number.thousandSeperator_Button != null && number.thousandSeperator_Button.getSelection()) {
				value.put("ThousandSeperator", true);
			}
			if (number.decimalPlaces_Text != null && StringUtils.isNotBlank(number.decimalPlaces_Text.getText())) {
				value.put("DecimalPlaces", number.decimalPlaces_Text.getText());
			}
		}
		value.putAll(alignment.getJson());
		RGB color = alignment.colorEditor.getColorValue();
		// Black counts as unset, so a stored #000000 is loaded but not written back.
		if (!color.equals(new RGB(0, 0, 0))) {
			value.put("Color", String.format("#%02X%02X%02X", color.red, color.green, color.blue));
		}
		// An empty object yields "" rather than "{}".
		return value.isEmpty() ? "" : value.toJSONString();
	}

	@Override
	protected void checkSubclass() {
	}
}
