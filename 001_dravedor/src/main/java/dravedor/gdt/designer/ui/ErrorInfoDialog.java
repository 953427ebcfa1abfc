/*
 * Shows one table row per XML element, built from its modifyType, modifyLevel, propertyName,
 * sourceValue, targetValue and description attributes, and colours rows red when the level is
 * Cannot. open() builds a modal shell on the current display and runs its event loop until that
 * shell closes, while levelLabel and text turn attribute values into cell strings.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.utils.SWTUtils;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 列出分析项的详细信息：调整类型、处理级别、属性及其当前值与升级值、内容描述；不允许处理的项标红。
 */
public class ErrorInfoDialog {

	private List<Element> items;

	public ErrorInfoDialog(List<Element> items) {
		this.items = items;
	}

	/**
	 * 在当前线程的Display上打开，关闭前不返回。
	 */
	public void open() {
		Shell shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.MIN | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("查看详情");
		shell.setLayout(new FillLayout());
		shell.setSize(SWTUtils.zoom(900), SWTUtils.zoom(300));

		Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { "类型", "级别", "属性", "当前值", "升级值", "内容描述" };
		// Widths pair with titles by index and are scaled by SWTUtils.zoom, so 380 becomes 760 at
		// 192 DPI.
		int[] widths = { 80, 80, 100, 120, 120, 380 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(SWTUtils.zoom(widths[i]));
		}
		for (Element item : items) {
			// modifyLevel and modifyType must hold exact enum constant names; valueOf throws for
			// any other value, including a missing attribute.
			ModifyLevel modifyLevel = ModifyLevel.valueOf(item.attributeValue("modifyLevel"));
			TableItem row = new TableItem(table, SWT.NONE);
			row.setText(new String[] { ModifyType.valueOf(item.attributeValue("modifyType")).getLabel(),
					levelLabel(modifyLevel), text(item, "propertyName"), text(item, "sourceValue"),
					text(item, "targetValue"), text(item, "description") });
			if (modifyLevel == ModifyLevel.Cannot) {
				row.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
			}
		}

		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private static String levelLabel(ModifyLevel modifyLevel) {
		switch (modifyLevel) {
		case Must:
			return "必须处理";
		case Choice:
			return "可选处理";
		case Cannot:
			return "不允许处理";
		default:
			// Every ModifyLevel constant not named above gets this label.
			return "通知";
		}
	}

	private static String text(Element item, String attribute) {
		String value = item.attributeValue(attribute);
		// Missing optional attributes show as empty cells rather than as the text null.
		return value == null ? "" : value;
	}
}
