/*
 * Shows, for each entity type, the largest five-digit number used in entity keys within a numeric
 * range, in a two-column dialog table. The constructor stores the key prefix, the layer and the
 * range bounds as strings. open builds the widgets, calls search as the last step, then runs the
 * event loop until the shell is disposed. search turns the bounds into integers and calls
 * buildTable, which adds one row per type using searchMax over the locator's entity map for that
 * type. Double-clicking a value cell overlays a read-only text box so the number can be selected.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.got.util.GOTMessageDialog;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 描述 查询最大值表单
 */
public class UserSerachForm extends Dialog {
	protected Object result;
	public Shell shell;
	/**
	 * Start of every key searched; buildTable appends a two-digit type code and the layer to it.
	 */
	protected String prefix;
	protected String layer;
	/**
	 * Range bounds as typed by the user; an empty string leaves that bound open, meaning 0 for the
	 * lower bound and 99999 for the upper.
	 */
	protected String formNum;
	protected String toNum;
	protected Table resultTable;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public UserSerachForm(Shell parent, int style, String pre, String lay,
			String formNum, String toNum) {
		super(parent, style);
		prefix = pre;
		layer = lay;
		this.formNum = formNum;
		this.toNum = toNum;
		setText("查询当前层最大节点");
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
		// Blocks until the shell is disposed, so the caller resumes only after the dialog closes.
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
		shell = new Shell(getParent(), getStyle());
		shell.setSize(400, 400);
		shell.setText(getText());
		shell.setLayout(new FormLayout());
		shell.setLocation(600, 350);
		resultTable = new Table(shell, SWT.FULL_SELECTION|SWT.BORDER);
		FormData formData = new FormData();
		resultTable.setHeaderVisible(true);
		resultTable.setLinesVisible(true);
		formData.left = new FormAttachment(shell, 0, SWT.LEFT);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(shell, 0, SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, -5);
		resultTable.setLayoutData(formData);
		// Initial column widths come from the 400-pixel shell: (400*0.5-15)-2 gives 183 pixels per
		// column.
		int w = shell.getBounds().width;
		TableColumn enityColumn = new TableColumn(resultTable, SWT.NONE);
		enityColumn.setText("实体类型");
		enityColumn.setWidth((int) ((w * 0.5 - 15)) - 2);

		TableColumn nextColumn = new TableColumn(resultTable, SWT.NONE);
		nextColumn.setText("最大值");
		nextColumn.setWidth((int) ((w * 0.5 - 15)) - 2);
		resultTable.addControlListener(new ControlListener() {

			@Override
			public void controlResized(ControlEvent event) {
				// Keeps the two columns splitting the table width evenly. When the vertical
				// scrollbar is shown, 25 pixels are reserved, so a 400-pixel table gets
				// (int)(375*0.5)-2 = 185 pixels per column.
				if (resultTable.getVisible()) {
					int w = resultTable.getBounds().width;
					if (resultTable.getVerticalBar().getVisible()) {
						w = w - 25;
					}
					resultTable.getColumn(0).setWidth((int) ((w * 0.5)) - 2);
					resultTable.getColumn(1).setWidth((int) ((w * 0.5)) - 2);
				}
			}

			@Override
			public void controlMoved(ControlEvent e) {

			}
		});
		resultTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {

			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (resultTable.getSelectionIndex() < 0)
					return;
				final TableItem item = resultTable.getItem(resultTable
						.getSelectionIndex());
				Point point = new Point(e.x, e.y);
				// Finds the column whose cell bounds contain the click; if none does, tmpCol stays
				// 0 and the click is ignored, just like a click on the type column.
				int tmpCol = 0;
				for (int i = 0; i < resultTable.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(point)) {
						tmpCol = i;
						break;
					}
				}
				final int selectCol = tmpCol;
				if (selectCol == 0)
					return;
				eidtTableItem(resultTable, item, selectCol);
			}
		});
		search();
	}

	public void search() {
		// Removes the previous rows before building new ones, so repeated searches do not stack
		// their results.
		resultTable.clearAll();
		for (TableItem tableLast : resultTable.getItems()) {
			tableLast.dispose();
		}
		// Empty bounds default to 0 and 99999, the full five-digit range; a non-empty bound is
		// parsed as an int.
		if(formNum.length()==0&&toNum.length()==0)
		{
			buildTable(resultTable, 0, 99999);
			return;
		}
		if(formNum.length()==0)
		{
			buildTable(resultTable, 0, Integer.parseInt(toNum));
			return;
		}
		if(toNum.length()==0)
		{
			buildTable(resultTable, Integer.parseInt(formNum), 99999);
			return;
		}
		int min=Integer.parseInt(formNum);
		int max=Integer.parseInt(toNum);
		// When both bounds are given, an empty or reversed range such as 500 to 500 is reported
		// and the table is left empty.
		if(max<=min)
		{
			GOTMessageDialog.info("查询范围设置错误");
			return;
		}
		buildTable(resultTable, min, max);
	}

	private Map<String, String> getEnityMap(EntityType entityType) {
		GOTLocator locator = (GOTLocator) ObjectContainer.getInstance(GOTLocator.class);
		Map<String, String> entitys = locator.getEntityDocumentMap(entityType);
		return entitys;

	}

	/**
	 * Adds the rows in a fixed order. Each row's key prefix is the dialog prefix plus a two-digit
	 * code for the type and the layer; for example, Table uses prefix + "30" + layer.
	 */
	protected void buildTable(Table resultTable, int formNum, int toNum) {
		TableItem Enum = new TableItem(resultTable, SWT.NONE);
		Enum.setText(new String[] {
				"Enum",
				this.searchMax(prefix.concat("10" + layer),
						getEnityMap(EntityType.Enum), formNum, toNum) });
		TableItem DataType = new TableItem(resultTable, SWT.NONE);
		DataType.setText(new String[] {
				"DataType",
				this.searchMax(prefix.concat("20" + layer),
						getEnityMap(EntityType.DataType), formNum, toNum) });
		TableItem Table = new TableItem(resultTable, SWT.NONE);
		Table.setText(new String[] {
				"Table",
				this.searchMax(prefix.concat("30" + layer),
						getEnityMap(EntityType.Table), formNum, toNum) });
		TableItem Form = new TableItem(resultTable, SWT.NONE);
		Form.setText(new String[] {
				"Form",
				this.searchMax(prefix.concat("40" + layer),
						getEnityMap(EntityType.Form), formNum, toNum) });
		TableItem MenuItem = new TableItem(resultTable, SWT.NONE);
		MenuItem.setText(new String[] {
				"MenuItem",
				this.searchMax(prefix.concat("50" + layer),
						getEnityMap(EntityType.MenuItem), formNum, toNum) });
		TableItem Menu = new TableItem(resultTable, SWT.NONE);
		Menu.setText(new String[] {
				"Menu",
				this.searchMax(prefix.concat("60" + layer),
						getEnityMap(EntityType.Menu), formNum, toNum) });
		TableItem Report = new TableItem(resultTable, SWT.NONE);
		Report.setText(new String[] {
				"Report",
				this.searchMax(prefix.concat("73" + layer),
						getEnityMap(EntityType.Report), formNum, toNum) });
		TableItem Class = new TableItem(resultTable, SWT.NONE);
		Class.setText(new String[] {
				"Class",
				this.searchMax(prefix.concat("80" + layer),
						getEnityMap(EntityType.Class), formNum, toNum) });
	}

	/**
	 * Starts from the lower bound's key and keeps any key with this prefix that sorts above the
	 * current best and at or below the upper bound's key, so the highest such key wins. Keys are
	 * compared as strings, which follows numeric order while they share the prefix and end in five
	 * zero-padded digits.
	 */
	private String searchMax(String prefix, Map<String, String> entitys,
			int formNum, int toNum) {
		Set<String> keyset = entitys.keySet();
		String Max = prefix.concat(String.format("%05d", formNum));
		String endMax = prefix.concat(String.format("%05d", toNum));
		for (String key : keyset) {
			if (key.startsWith(prefix)&&Max.compareTo(key)<0&&endMax.compareTo(key)>=0) {
				Max = key;
			}
		}
		// Parses the last five characters as the number. With the range 0 to 99999 and keys ending
		// 00042 and 00107, the result is "107"; with no matching key, it is the lower bound
		// itself.
		return  Integer.parseInt((Max.substring(Max.length() - 5))) + "";
	}

	/**
	 * Overlays the chosen cell with a non-editable Text holding its value, focused and fully
	 * selected for copying. Losing focus disposes both the Text and the editor, so each
	 * double-click builds a fresh pair.
	 */
	protected void eidtTableItem(Table resultTable, final TableItem item,
			final int selectCol) {
		final TableEditor editor = new TableEditor(resultTable);
		Control oldEditor = editor.getEditor();
		if (oldEditor != null)
			oldEditor.dispose();
		final Text changeItemText = new Text(resultTable, SWT.NONE);
		changeItemText.computeSize(SWT.DEFAULT, resultTable.getItemHeight());
		changeItemText.setEditable(false);
		editor.grabHorizontal = true;
		editor.minimumHeight = changeItemText.getSize().y;
		editor.minimumWidth = changeItemText.getSize().x;
		editor.setEditor(changeItemText, item, selectCol);
		final String labelText = item.getText(selectCol);
		changeItemText.setText(labelText);
		changeItemText.forceFocus();
		changeItemText.selectAll();
		changeItemText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent focusevent) {
				Control defaultEditor = editor.getEditor();
				editor.setEditor(defaultEditor, item, selectCol);
				changeItemText.dispose();
				editor.dispose();
			}

		});
	}
}
