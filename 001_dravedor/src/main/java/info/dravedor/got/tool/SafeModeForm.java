/*
 * Shows an SWT dialog listing model validation problems: reference errors and duplicate entities
 * grouped by entity type, schema mismatches per entity type, and database structure differences.
 * The constructor sorts the incoming records. open() calls createContents and runs the event loop
 * until the shell is disposed. createContents builds a fixed category tree and fills it through
 * the build*Tree helpers, which attach each problem's payload to its TreeItem under the data keys
 * "type", "id", "errorList" and "EntityType". loadLabel reads those keys to fill the right-hand
 * table, and openEntity uses them to jump to the entity in the main editor. The action buttons
 * work on the tree selection that the listeners store in selects.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.TreeUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SafeModeForm extends Dialog {

	protected Object result;
	public Shell shell;
	/**
	 * Reference-error records sorted by "EntityName". Each record is read for entityId,
	 * EntityName, innerId, propertyName, errorInfo and EntityType.
	 */
	private List<Map<String, Object>> dataRef;
	/**
	 * Database records. Only records with a non-null "tableName" are kept, sorted by that name. A
	 * null "tableId" value marks a record that becomes a GOT node; a non-null value makes it a DB
	 * node.
	 */
	private List<Map<String, Object>> dataDB;
	/**
	 * Schema mismatches per entity type, each entry a map with "name" and "message". The
	 * constructor argument replaces this initial empty map.
	 */
	private Map<EntityType, List<Map<String, String>>> misMatchSchemas = new HashMap<EntityType, List<Map<String, String>>>();
	/**
	 * Keyed by entity id. Each value is cast to a Map<String, String> of inner id to description
	 * when the duplicate nodes are built.
	 */
	private Map<String, Object> duplicate;// 重复
	public static SafeModeForm sofeView;
	/**
	 * Current tree selection, written by the tree selection listener and by Ctrl+A and read by
	 * both sync actions. It stays null until one of those runs, and both sync buttons start
	 * disabled until then.
	 */
	public TreeItem[] selects;
	private Button button_synchro;
	private Button button_clear;
	private Button button_synchroRef;
	/**
	 * Shows the first-column text of the error-table row selected last.
	 */
	Label text_error_info;
	/**
	 * X position of the previous sash drag event; 0 means no baseline yet. A shell resize resets
	 * it.
	 */
	private int lastX = 0;
	/**
	 * Bold font for the problem nodes, created per dialog in createContents and disposed together
	 * with the shell.
	 */
	private Font nodeFont;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public SafeModeForm(Shell parent, int style, List<Map<String, Object>> dataRefs, List<Map<String, Object>> dataDBs,
			Map<String, Object> duplicates, Map<EntityType, List<Map<String, String>>> misMatchSchemas) {
		super(parent, style);
		setText("错误列表");
		// Sorts the caller's list in place by String.compareTo, so every record needs a non-null
		// "EntityName" or the sort throws NullPointerException.
		dataRefs.sort((o1, o2) -> {
			String o1_code = (String) o1.get("EntityName");
			String o2_code =  (String) o2.get("EntityName");
			return o1_code.compareTo(o2_code);
		});
		this.dataRef = dataRefs;
		
		// Builds a new list without null records or records missing "tableName", so the sort below
		// never compares a null name and the caller's list stays unsorted.
		dataDBs = dataDBs.stream().filter((item) -> item != null && item.get("tableName") != null).collect(Collectors.toList());
		dataDBs.sort((o1, o2) -> {
			String o1_code = (String) o1.get("tableName");
			String o2_code =  (String) o2.get("tableName");
			return o1_code.compareTo(o2_code);
		});
		this.dataDB = dataDBs;
		this.duplicate = duplicates;
		this.misMatchSchemas = misMatchSchemas;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Blocks in the SWT dispatch loop until the shell is disposed. The shell and its tree are
		// built fresh on each call.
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

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		nodeFont = new Font(getParent().getDisplay(), "Consolas", 10, SWT.BOLD);
		// The final local lets the dispose listener release exactly the font created for this
		// shell.
		final Font shellFont = nodeFont;
		shell.addDisposeListener(e -> shellFont.dispose());
		// Sizes the dialog from the main config table, 80% of its width and its full height. For
		// example, a 1000x600 table gives an 800x600 dialog. ConfigComposite.configComposite must
		// already exist.
		int width = (int) (ConfigComposite.configComposite.table.getBounds().width * 0.8);
		int height = ConfigComposite.configComposite.table.getBounds().height;
		shell.setSize(width, height);
		shell.setText(getText());

		FormLayout layout = new FormLayout();
		shell.setLayout(layout);
		// Anchors the dialog 100 px from the parent's right edge and 100 px from the top. For
		// example, a parent 1600 px wide with a dialog 800 px wide gives x = 700.
		shell.setLocation(getParent().getBounds().width - width - 100, 100);

		shell.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Clears the drag baseline so the next sash drag measures its offset from its own
				// first event, not from a position taken before the resize.
				lastX = 0;
			}
		});

		// 35 px strip across the top holding the three action buttons. The tree and the table
		// start below it at offset 35.
		Composite topComposite = new Composite(shell, SWT.BORDER);
		FormData fd_group = new FormData();
		fd_group.bottom = new FormAttachment(0, 35);
		fd_group.top = new FormAttachment(0, 0);
		fd_group.left = new FormAttachment(0, 5);
		fd_group.right = new FormAttachment(100, -5);
		topComposite.setLayoutData(fd_group);
		topComposite.setLayout(new FormLayout());

		button_synchro = new Button(topComposite, SWT.FLAT);
		button_synchro.setText("数据库同步");
		FormData fd_synchro = new FormData();
		fd_synchro.left = new FormAttachment(topComposite, 0, 5);
		fd_synchro.top = new FormAttachment(topComposite, 0, SWT.TOP);
		fd_synchro.bottom = new FormAttachment(100, 0);
		button_synchro.setLayoutData(fd_synchro);

		button_clear = new Button(topComposite, SWT.FLAT);
		button_clear.setText("清除多余表");
		FormData fd_clear = new FormData();
		fd_clear.left = new FormAttachment(button_synchro, 10);
		fd_clear.top = new FormAttachment(button_synchro, 0, SWT.TOP);
		fd_clear.bottom = new FormAttachment(100, 0);
		button_clear.setLayoutData(fd_clear);

		button_synchroRef = new Button(topComposite, SWT.FLAT);
		button_synchroRef.setText("同步属性值");
		FormData fd_synchroRef = new FormData();
		fd_synchroRef.left = new FormAttachment(button_clear, 10);
		fd_synchroRef.top = new FormAttachment(button_clear, 0, SWT.TOP);
		fd_synchroRef.bottom = new FormAttachment(100, 0);
		button_synchroRef.setLayoutData(fd_synchroRef);
		
		// Both sync buttons stay disabled until the selection listener finds a selection made only
		// of nodes they can act on.
		button_synchro.setEnabled(false);
		button_synchroRef.setEnabled(false);
		
		// Three roots: reference and duplicate errors, schema errors, and database structure
		// errors. Only the first root gets the fixed category children that the fill loops below
		// attach to.
		Tree tree = new Tree(shell, SWT.BORDER | SWT.MULTI);

		TreeItem rootRef = new TreeItem(tree, SWT.NONE);
		// Counts every reference record and every duplicate entity, including records skipped
		// later because they have no "entityId".
		int sum = dataRef.size() + duplicate.size();// 错误列表的总数
		rootRef.setText("节点关联错误【" + sum + "】");
		rootRef.setImage(ComposeIMG.drawImgDef("RefError"));

		TreeItem node1 = new TreeItem(rootRef, SWT.NONE);// 数据字典
		node1.setText("DataDictionary");
		node1.setImage(ComposeIMG.drawImgDef("DataDictionary"));

		TreeItem nodeItem1 = new TreeItem(node1, SWT.NONE);// 枚举
		nodeItem1.setText("Enums");
		nodeItem1.setImage(ComposeIMG.drawImgDef("Enums"));

		TreeItem nodeItem2 = new TreeItem(node1, SWT.NONE);// 数据类型
		nodeItem2.setText("DataType");
		nodeItem2.setImage(ComposeIMG.drawImgDef("DataType"));

		TreeItem nodeItem3 = new TreeItem(node1, SWT.NONE);// 表
		nodeItem3.setText("Tables");
		nodeItem3.setImage(ComposeIMG.drawImgDef("Tables"));

		TreeItem nodeItem4 = new TreeItem(rootRef, SWT.NONE);// 菜单
		nodeItem4.setText("Menus");
		nodeItem4.setImage(ComposeIMG.drawImgDef("Menus"));

		TreeItem nodeItem5 = new TreeItem(rootRef, SWT.NONE);// 菜单项
		nodeItem5.setText("MenuItems");
		nodeItem5.setImage(ComposeIMG.drawImgDef("MenuItems"));

		TreeItem nodeItem6 = new TreeItem(rootRef, SWT.NONE);// 表单
		nodeItem6.setText("Forms");
		nodeItem6.setImage(ComposeIMG.drawImgDef("Forms"));

		TreeItem nodeItem7 = new TreeItem(rootRef, SWT.NONE);// 报表
		nodeItem7.setText("Reports");
		nodeItem7.setImage(ComposeIMG.drawImgDef("Reports"));

		TreeItem nodeItem8 = new TreeItem(rootRef, SWT.NONE);// 类
		nodeItem8.setText("Classes");
		nodeItem8.setImage(ComposeIMG.drawImgDef("Classes"));

		// 增加Schema结构验证节点
		TreeItem misSchemaRoot = new TreeItem(tree, SWT.NONE);
		// Total of all mismatch list sizes across every entity type, so misMatchSchemas must not
		// be null here.
		misSchemaRoot.setText(
				"节点Schema错误【" + misMatchSchemas.entrySet().stream().map(entry -> entry.getValue().size()).mapToInt(Integer::intValue).sum() + "】");
		misSchemaRoot.setImage(ComposeIMG.drawImgDef("RefError"));

		// 数据字典
		TreeItem misSchema_DataDictionary = new TreeItem(misSchemaRoot, SWT.NONE);
		// DataDictionary shows Enum + DataType + Table counts, with an absent type counted as 0.
		// For example, 2 enum and 3 table mismatches give "DataDictionary【5】".
		misSchema_DataDictionary.setText(String.format("DataDictionary【%s】",
				(misMatchSchemas.containsKey(EntityType.Enum) ? misMatchSchemas.get(EntityType.Enum).size() : 0)
						+ (misMatchSchemas.containsKey(EntityType.DataType) ? misMatchSchemas.get(EntityType.DataType).size()
								: 0)
						+ (misMatchSchemas.containsKey(EntityType.Table) ? misMatchSchemas.get(EntityType.Table).size() : 0)));
		misSchema_DataDictionary.setImage(ComposeIMG.drawImgDef("DataDictionary"));

		// 枚举
		TreeItem misSchema_Enums = new TreeItem(misSchema_DataDictionary, SWT.NONE);
		misSchema_Enums.setText(
				String.format("Enums【%s】", (misMatchSchemas.containsKey(EntityType.Enum) ? misMatchSchemas.get(EntityType.Enum).size() : 0)));
		misSchema_Enums.setImage(ComposeIMG.drawImgDef("Enums"));
		// The "MisSchema" tag plus the EntityType lets loadLabel fetch this type's list from
		// misMatchSchemas when the leaf is selected. The schema leaves are never pruned, even when
		// their count is 0.
		misSchema_Enums.setData("type", "MisSchema");
		misSchema_Enums.setData("EntityType", EntityType.Enum);

		// 数据类型
		TreeItem misSchema_DataType = new TreeItem(misSchema_DataDictionary, SWT.NONE);
		misSchema_DataType.setText(String.format("DataType【%s】",
				(misMatchSchemas.containsKey(EntityType.DataType) ? misMatchSchemas.get(EntityType.DataType).size() : 0)));
		misSchema_DataType.setImage(ComposeIMG.drawImgDef("DataType"));
		misSchema_DataType.setData("type", "MisSchema");
		misSchema_DataType.setData("EntityType", EntityType.DataType);

		// 表
		TreeItem misSchema_Tables = new TreeItem(misSchema_DataDictionary, SWT.NONE);
		misSchema_Tables.setText(
				String.format("Tables【%s】", (misMatchSchemas.containsKey(EntityType.Table) ? misMatchSchemas.get(EntityType.Table).size() : 0)));
		misSchema_Tables.setImage(ComposeIMG.drawImgDef("Tables"));
		misSchema_Tables.setData("type", "MisSchema");
		misSchema_Tables.setData("EntityType", EntityType.Table);

		// Menus
		TreeItem misSchema_Menus = new TreeItem(misSchemaRoot, SWT.NONE);
		misSchema_Menus.setText("Menus【" + (misMatchSchemas.containsKey(EntityType.Menu) ? misMatchSchemas.get(EntityType.Menu).size() : 0) + "】");
		misSchema_Menus.setImage(ComposeIMG.drawImgDef("Menus"));
		misSchema_Menus.setData("type", "MisSchema");
		misSchema_Menus.setData("EntityType", EntityType.Menu);

		// MenuItems
		TreeItem misSchema_MenuItems = new TreeItem(misSchemaRoot, SWT.NONE);
		misSchema_MenuItems.setText(
				String.format("MenuItems【%s】", (misMatchSchemas.containsKey(EntityType.MenuItem) ? misMatchSchemas.get(EntityType.MenuItem).size() : 0)));
		misSchema_MenuItems.setImage(ComposeIMG.drawImgDef("MenuItems"));
		misSchema_MenuItems.setData("type", "MisSchema");
		misSchema_MenuItems.setData("EntityType", EntityType.MenuItem);

		// Forms
		TreeItem misSchema_Forms = new TreeItem(misSchemaRoot, SWT.NONE);
		misSchema_Forms.setText(String.format("Forms【%s】", (misMatchSchemas.containsKey(EntityType.Form) ? misMatchSchemas.get(EntityType.Form).size() : 0)));
		misSchema_Forms.setImage(ComposeIMG.drawImgDef("Forms"));
		misSchema_Forms.setData("type", "MisSchema");
		misSchema_Forms.setData("EntityType", EntityType.Form);

		// Reports
		TreeItem misSchema_Reports = new TreeItem(misSchemaRoot, SWT.NONE);
		misSchema_Reports
				.setText(String.format("Reports【%s】", (misMatchSchemas.containsKey(EntityType.Report) ? misMatchSchemas.get(EntityType.Report).size() : 0)));
		misSchema_Reports.setImage(ComposeIMG.drawImgDef("Reports"));
		misSchema_Reports.setData("type", "MisSchema");
		misSchema_Reports.setData("EntityType", EntityType.Report);

		// Classes
		TreeItem misSchema_Classes = new TreeItem(misSchemaRoot, SWT.NONE);
		misSchema_Classes
				.setText(String.format("Classes【%s】", (misMatchSchemas.containsKey(EntityType.Class) ? misMatchSchemas.get(EntityType.Class).size() : 0)));
		misSchema_Classes.setImage(ComposeIMG.drawImgDef("Classes"));
		misSchema_Classes.setData("type", "MisSchema");
		misSchema_Classes.setData("EntityType", EntityType.Class);

		TreeItem rootDatabase = new TreeItem(tree, SWT.NONE);
		rootDatabase.setText("数据库结构错误【" + dataDB.size() + "】");
		rootDatabase.setImage(ComposeIMG.drawImgDef("DbGOTDiff"));

		rootRef.setExpanded(true);
		node1.setExpanded(true);

		// The tree takes the left 40% of the shell between the 35 px top and bottom strips. The
		// sash handler below changes only the offset of the right attachment.
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 35);
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(40);
		formData.bottom = new FormAttachment(100, -35);
		tree.setLayoutData(formData);

		// The sash is attached to the tree's right edge and the error table is attached to the
		// sash, so dragging resizes both.
		Sash columnSash = new Sash(shell, SWT.DRAG | SWT.VERTICAL);
		formData = new FormData(5, -1);
		formData.left = new FormAttachment(tree, 0, SWT.RIGHT);
		formData.top = new FormAttachment(tree, 0, SWT.TOP);
		formData.bottom = new FormAttachment(tree, 0, SWT.BOTTOM);
		columnSash.setLayoutData(formData);
		columnSash.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_SIZEWE));
		columnSash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The first event of a drag only sets the baseline, giving offset 0. Later events
				// add their delta to the tree's right offset. For example, lastX 300 and e.x 320
				// move the edge 20 px right, then lastX becomes 320.
				if (lastX == 0) {
					lastX = e.x;
				}
				int offsetX = e.x - lastX;
				FormData formData = (FormData) tree.getLayoutData();
				formData.left = new FormAttachment(0, 5);
				formData.top = new FormAttachment(0, 35);
				formData.right = new FormAttachment(40, formData.right.offset + offsetX);
				formData.bottom = new FormAttachment(100, -35);
				shell.layout(true);
				lastX = e.x;
			}
		});

		// Fills the space right of the sash. Its columns are rebuilt by loadLabel for each
		// selected node type.
		final Table errorTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		formData = new FormData();
		errorTable.setHeaderVisible(true);
		errorTable.setLinesVisible(true);
		formData.left = new FormAttachment(columnSash, 0, SWT.RIGHT);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(columnSash, 0, SWT.TOP);
		formData.bottom = new FormAttachment(columnSash, 0, SWT.BOTTOM);
		errorTable.setLayoutData(formData);

		
		// 35 px bottom strip holding the wrapped label that echoes the selected error row.
		Composite bottomComposite = new Composite(shell, SWT.BORDER);
		FormData bt_group = new FormData();
		bt_group.bottom = new FormAttachment(100, -5);
		bt_group.top = new FormAttachment(100, -35);
		bt_group.left = new FormAttachment(0, 5);
		bt_group.right = new FormAttachment(100, -5);
		bottomComposite.setLayoutData(bt_group);
		bottomComposite.setLayout(new FormLayout());

		text_error_info = new Label(bottomComposite, SWT.SHADOW_OUT | SWT.WRAP);
		text_error_info.setText("");
		FormData dataLabel = new FormData();
		dataLabel.left = new FormAttachment(0, 5);
		dataLabel.right = new FormAttachment(100, -5);
		dataLabel.bottom = new FormAttachment(100, -5);
		text_error_info.setLayoutData(dataLabel);

		// 遍历，将关联错误列表添加到树节点下
		for (Map<String, Object> map : dataRef) {
			if (!map.containsKey("entityId"))
				continue;
			String entityId = (String) map.get("entityId");
			String entityName = (String) map.get("EntityName");
			String innerId = (String) map.get("innerId");
			String propertyName = (String) map.get("propertyName");
			String errorInfo = (String) map.get("errorInfo");
			String CData = (String) map.get("EntityType");
			switch (CData) {
			case "Enum":
				buildTree(nodeItem1, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Enum);
				break;
			case "DataType":
				buildTree(nodeItem2, entityId, entityName, innerId, propertyName, errorInfo, EntityType.DataType);
				break;
			case "Table":
				buildTree(nodeItem3, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Table);
				break;
			case "Menu":
				buildTree(nodeItem4, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Menu);
				break;
			case "MenuItem":
				buildTree(nodeItem5, entityId, entityName, innerId, propertyName, errorInfo, EntityType.MenuItem);
				break;
			case "Form":
				buildTree(nodeItem6, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Form);
				break;
			case "Report":
				buildTree(nodeItem7, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Report);
				break;
			case "Class":
				buildTree(nodeItem8, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Class);
				break;
			default:
				break;
			}
		}

		// 遍历，将GOT表列表添加到树节点下
		for (Map<String, Object> map : dataDB) {
			if (!map.containsKey("tableId"))
				continue;
			String entityId = (String) map.get("tableId");
			String tableName = (String) map.get("tableName");
			String description = (String) map.get("description");
			if (entityId == null) {
				buildGOTTree(rootDatabase, description, tableName);
			}

		}

		// 遍历，将数据库表列表数据添加到树节点下
		for (Map<String, Object> map : dataDB) {
			if (!map.containsKey("tableId"))
				continue;
			String entityId = (String) map.get("tableId");
			String tableName = (String) map.get("tableName");
			String description = (String) map.get("description");
			if (entityId != null) {
				buildDBTree(rootDatabase, entityId, description, tableName);
			}

		}

		// 遍历，将重复数据列表添加到树节点下
		for (String entityId : duplicate.keySet()) {
			Map<String, String> info = (Map<String, String>) duplicate.get(entityId);
			EntityType CData = GOTHelper.getEntityType(entityId);
			switch (CData) {
			case Enum:
				buildDuplicateTree(nodeItem1, entityId, info, CData);
				break;
			case DataType:
				buildDuplicateTree(nodeItem2, entityId, info, CData);
				break;
			case Table:
				buildDuplicateTree(nodeItem3, entityId, info, CData);
				break;
			case Menu:
				buildDuplicateTree(nodeItem4, entityId, info, CData);
				break;
			case MenuItem:
				buildDuplicateTree(nodeItem5, entityId, info, CData);
				break;
			case Form:
				buildDuplicateTree(nodeItem6, entityId, info, CData);
				break;
			case Report:
				buildDuplicateTree(nodeItem7, entityId, info, CData);
				break;
			case Class:
				buildDuplicateTree(nodeItem8, entityId, info, CData);
				break;
			default:
				break;
			}
		}
		// Prunes empty categories. Each DataDictionary child is handled before DataDictionary
		// itself, so disposing all three empty children leaves it with 0 items and it is disposed
		// as well. Non-empty categories are expanded.
		TreeItem[] itemRef = rootRef.getItems();
		for (TreeItem treeItem : itemRef) {
			if ("DataDictionary".equals(treeItem.getText())) {
				TreeItem[] items = treeItem.getItems();
				for (TreeItem treeItem2 : items) {
					if (treeItem2.getItemCount() > 0) {
						treeItem2.setExpanded(true);
					} else {
						treeItem2.dispose();
					}
				}
				if (treeItem.getItemCount() > 0) {
					treeItem.setExpanded(true);
				}else {
					treeItem.dispose();
				}
			}else {
				if (treeItem.getItemCount() > 0) {
					treeItem.setExpanded(true);
				}else {
					treeItem.dispose();
				}
			}
			
		}
		if (dataRef.size() + duplicate.size() > 0)
			rootRef.setExpanded(true);
		//数据库结构节点
		if (rootDatabase.getItemCount() <= 0) {
			button_clear.setEnabled(false);
		} else {
			rootDatabase.setExpanded(true);
		}
		// 添加单击事件
		tree.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent arg0) {

			}

			@Override
			public void mouseDown(MouseEvent arg0) {
			}

			// 双击事件
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				// Acts only on a single selected item. It opens the node's entity and flips the
				// node's expansion state.
				TreeItem[] dCItems = tree.getSelection();
				if (dCItems.length != 1) {
					return;
				}
				openEntity(dCItems[0]);
				if (dCItems[0].getItemCount() >= 0) {
					dCItems[0].setExpanded(!dCItems[0].getExpanded());
				}

			}
		});
		
		//树的事件
		 tree.addSelectionListener(new SelectionListener() {
			 // Both buttons are enabled first and then disabled if any selected node has the wrong
			 // type. Sync therefore needs an all-"DB" selection and reference sync an all-"Ref"
			 // selection. The table shows the node that fired the event, not the whole selection.
			 public void widgetSelected(SelectionEvent e) {	
			        TreeItem selectedItem = (TreeItem)e.item;
			        selects = tree.getSelection();
			        button_synchro.setEnabled(true);
			        button_synchroRef.setEnabled(true);
			        for (TreeItem selected : selects) {
			        	if (!"DB".equals(selected.getData("type"))) {
						    button_synchro.setEnabled(false);
						}
					}
			        for (TreeItem selected : selects) {
			        	if (!"Ref".equals(selected.getData("type"))) {
						    button_synchroRef.setEnabled(false);
						}
					}
			        
			        loadLabel(errorTable, selectedItem);
			    }
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			 });
		//键盘快捷键
		 tree.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				// The exact stateMask match means Ctrl plus another modifier does not trigger
				// this. The shortcut selects every child of the database root, both GOT and DB
				// nodes. doSyncNodes later keeps only the DB ones.
				if ((e.stateMask == SWT.CTRL) && (e.keyCode == 'a')) {
					TreeItem DB = rootDatabase;
					TreeItem[] items = DB.getItems();
					tree.setSelection(items);
					if (items.length > 0) {
						button_synchro.setEnabled(true);
						selects  = items ;
						loadLabel(errorTable, items[0]);
					}
					
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {				
			}
		});		
		 
		//列表选中事件
		errorTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {	
			        TableItem tableItem = (TableItem)e.item;
			        // TableItem.getText() returns column 0, so duplicate rows show their inner id
			        // here, not the description.
			        text_error_info.setText(tableItem.getText());
			    }
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			 });
		
		//列表双击事件
		errorTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Only a single selected row is opened. openEntity ignores rows not typed "Ref" or
				// "Duplicate".
				TableItem[] dCItems = errorTable.getSelection();
				if (dCItems.length != 1) {
					return;
				}
				openEntity(dCItems[0]);
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		
		//按钮
		button_synchro.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
		
				// Only an explicit YES runs the sync. Any other answer leaves the model untouched.
				MessageBox messagebox = new MessageBox(GOTMessageDialog.shell,
						SWT.YES | SWT.NO | SWT.ICON_QUESTION);
				messagebox.setText("确认操作");
				messagebox.setMessage("确定要同步吗");
				int message = messagebox.open();
				if (message == SWT.YES) {
					doSyncNodes();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		button_clear.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				//删除
				DoMerge.cleanSplithTable();
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		//同步属性值
		button_synchroRef.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For each selected "Ref" node, every error is resolved to its property: through
				// an XPath id lookup on the inner node when innerId is set, otherwise on the
				// entity itself. The value is then replaced with the name of the referenced
				// entity, or with the name of its child node when refInnerId is set. Failures are
				// collected per entity and shown in one dialog.
				for (int i = 0; i < selects.length; i++) {
					TreeItem selectedItem = selects[i];
					List<String> results = new ArrayList<String>();
					
					if ("Ref".equals(selectedItem.getData("type"))) {
						List<Map<String, String>> errors = (List<Map<String, String>>) selectedItem.getData("errorList");
						if (errors.isEmpty()) {
							continue;
						}
						String entityId = (String)selectedItem.getData("id");
						GOTEntity entityElement = GotXmlDto.getInstance().getEntityById(entityId);
						if (entityElement != null) {
							// Looks up the entity's node in the first main tree before editing, so
							// it can be marked unsaved once the changes are written back.
							TreeItem trtmNewTreeitem = FormDataSyn.getTreeItrmByNode(entityElement, FormDataSyn.treeUis.get(0));
							for (Map<String, String> error : errors) {
								String innerId = error.get("innerId");
								String propertyName = error.get("propertyName");
								// Any exception, such as a missing inner node or property, is
								// recorded for that one error, and the loop goes on with the rest.
								try {
									if (StringUtils.isNotBlank(innerId)) {
										GOTNode innerNode = entityElement.selectSingleNode(String.format(".//*[@id='%s']", innerId));
										GOTProperty property = innerNode.getProperty(propertyName);
										String refentityid = property.getRefEntityId();
										String refinnerid = property.getRefInnerId();
										GOTEntity refElement = GotXmlDto.getInstance().getEntityById(refentityid);
										if (refElement ==null) {
											results.add(String.format("%s【%s】同步关联属性%s【%s】失败，未能找到关联节点",entityElement.getNodeType(),entityElement.getName(),innerNode.getName(),property.getName()));
										}else {
											// 属性的值改为关联节点的名称
											if (StringUtils.isNotBlank(refinnerid)) {
												property.setValue(refElement.getChildNode(refinnerid).getName());
											}else {
												property.setValue(refElement.getName());
											}
										}
									}else {
										GOTProperty property = entityElement.getProperty(propertyName);
										String refentityid = property.getRefEntityId();
										String refinnerid = property.getRefInnerId();
										GOTEntity refElement = GotXmlDto.getInstance().getEntityById(refentityid);
										if (refElement ==null) {
											results.add(String.format("%s【%s】同步关联属性【%s】失败，未能找到关联节点",entityElement.getNodeType(),entityElement.getName(),property.getName()));
										}else {
											// 属性的值改为关联节点的名称
											if (StringUtils.isNotBlank(refinnerid)) {
												property.setValue(refElement.getChildNode(refinnerid).getName());
											}else {
												property.setValue(refElement.getName());
											}
										}
									}
								} catch (Exception e1) {
									results.add(String.format("同步【%s】时,出现异常",error));
								}
							}
						
							// Joins the failure messages, each one preceded by a newline, into a
							// single report for this entity.
							if (!results.isEmpty()) {
								String str = "";
								for (String string : results) {
									str += "\n"+string;
								}
								GOTMessageDialog.showXmlInfo(str, "同步结果");
							}
							
							// Changes are applied and written back even when some errors failed,
							// so successful updates are kept.
							entityElement.applyModifier();
							GotXmlDto.getInstance().updateEntityElement(entityElement.toElement());
							
							FormDataSyn.setUnSave(trtmNewTreeitem);
						}
					}
				}
				
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// Adds the shell to GOTMessageDialog's shared list of open shells.
		GOTMessageDialog.shells.add(shell);

	}

	/**
	 * Rebuilds the error table for one node, choosing columns and rows by its "type": Duplicate
	 * gives Id plus description, Ref gives one message column, DB and GOT give one message column,
	 * and MisSchema gives name plus message. Nodes with no type, such as categories, leave the
	 * table empty.
	 */
	private void loadLabel(Table errorTable, TreeItem selectedItem) {
		
		// clearAll only blanks the row contents. Disposing the columns and items is what removes
		// them before the new layout is built.
		errorTable.clearAll();
		for (TableColumn columnLast : errorTable.getColumns()) {
			columnLast.dispose();
		}
		
		for (TableItem tableLast : errorTable.getItems()) {
			tableLast.dispose();
		}
		
		if ("Duplicate".equals(selectedItem.getData("type"))) {
			
			TableColumn column = new TableColumn(errorTable, SWT.NONE);
			column.setWidth(50);
			column.setText("Id");

		    column = new TableColumn(errorTable, SWT.NONE);
			column.setWidth(800);
			column.setText("重复节点");
			
		
			String entiyId = (String) selectedItem.getData("id");
			Map<String, String> errors = (Map<String, String>) selectedItem.getData("errorList");
			for (String innerId : errors.keySet()) {
				TableItem errorItem = new TableItem(errorTable, SWT.NONE);
				// The source tree node becomes the row's default data, next to the keyed values
				// that openEntity(TableItem) reads.
				errorItem.setData(selectedItem);
				errorItem.setData("type", "Duplicate");
				errorItem.setData("id", entiyId);
				errorItem.setData("innerId", innerId);
				errorItem.setText(new String[] {innerId,errors.get(innerId)});
			}
		}
		if ("Ref".equals(selectedItem.getData("type"))) {
			TableColumn column = new TableColumn(errorTable, SWT.NONE);
			column.setWidth(800);
			column.setText("错误信息");
			
		
			String entiyId = (String) selectedItem.getData("id");
			List<Map<String, String>> errors = (List<Map<String, String>>) selectedItem.getData("errorList");
			for (Map<String, String> error : errors) {
				String innerId = error.get("innerId");
				String errorInfo = error.get("errorInfo");
				String propertyName = error.get("propertyName");
				TableItem errorItem = new TableItem(errorTable, SWT.NONE);
				errorItem.setData(selectedItem);
				errorItem.setData("type", "Ref");
				errorItem.setData("id", entiyId);
				errorItem.setData("innerId", innerId);
				errorItem.setData("propertyName", propertyName);
				errorItem.setText(errorInfo);
			}
		}
		
		if ("DB".equals(selectedItem.getData("type"))|| "GOT".equals(selectedItem.getData("type"))) {
			TableColumn column = new TableColumn(errorTable, SWT.NONE);
			column.setWidth(800);
			column.setText("错误信息");
			
			// GOT nodes carry no "id", so their table name is used instead. Every row is tagged
			// "DB" whatever the node type, and openEntity(TableItem) does not act on such rows.
			String entiyId = selectedItem.getText();
					
			if (selectedItem.getData("id") != null) {
				entiyId = (String) selectedItem.getData("id");
			}
			List<String> errors = (List<String>) selectedItem.getData("errorList");
			for (String error : errors) {
				TableItem errorItem = new TableItem(errorTable, SWT.NONE);
				errorItem.setData("type", "DB");
				errorItem.setData("id", entiyId);
				errorItem.setText(error);
			}
		}
		
		//Schema错误项
		if ("MisSchema".equals(selectedItem.getData("type"))) {
			TableColumn nameColumn = new TableColumn(errorTable, SWT.NONE);
			nameColumn.setWidth(100);
			nameColumn.setText("实体名称");
			
			TableColumn messageColumn = new TableColumn(errorTable, SWT.NONE);
			messageColumn.setWidth(500);
			messageColumn.setText("错误消息");
			
			EntityType entityType = (EntityType) selectedItem.getData("EntityType");
			// A type with no entry in misMatchSchemas gives null here, and the table then keeps
			// only its headers.
			List<Map<String, String>> misSchemaErrors = misMatchSchemas.get(entityType);
			if (misSchemaErrors != null) {
				for (Map<String,String> misInfo : misSchemaErrors) {
					TableItem errorItem = new TableItem(errorTable, SWT.NONE);
					errorItem.setText(0, misInfo.get("name"));
					errorItem.setText(1, misInfo.get("message"));
				}
			}
		}

	}

	/**
	 * Adds one node per duplicated entity, labelled with the entity's name. The entity must
	 * exist in GotXmlDto, since getName is called on the result directly.
	 */
	private void buildDuplicateTree(TreeItem parentItem, String entityId, Map<String, String> info1, EntityType entityType) {

		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		GOTEntity element = GotXmlDto.getInstance().getEntityById(entityId);
		childItem.setText(element.getName());
		childItem.setImage(ComposeIMG.drawImgDef("ReportField"));
		childItem.setFont(nodeFont);
		childItem.setData("id", entityId);
		// Unlike "Ref" nodes, the "errorList" here is a map from inner id to description, and
		// loadLabel casts it that way for "Duplicate" nodes.
		childItem.setData("errorList", info1);
		childItem.setData("EntityType", entityType);
		childItem.setData("type", "Duplicate");
		childItem.setData("element",element);

	}

	/**
	 * Groups reference errors per entity under parentItem. A record whose entityId matches an
	 * existing child is appended to that child's error list; otherwise a new child is created,
	 * labelled with this record's entityName. For example, two records for the same entity give
	 * one node whose list holds 2 maps. The scan is linear in the number of children.
	 */
	private void buildTree(TreeItem parentItem, String entityId, String entityName, String innerId, String propertyName, String errorInfo,
			EntityType entityType) {
		TreeItem[] items = parentItem.getItems();
		for (TreeItem item : items) {
			if (entityId.equals(item.getData("id"))) {
				List<Map<String, String>> errorList = (List<Map<String, String>>) item.getData("errorList");
				Map<String, String> mapErrors = new HashedMap();
				mapErrors.put("innerId", innerId);
				mapErrors.put("errorInfo", errorInfo);
				mapErrors.put("propertyName", propertyName);
				errorList.add(mapErrors);
				item.setData("errorList", errorList);
				item.setData("EntityType", entityType);
				return;
			}
		}
		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(entityName);
		childItem.setImage(ComposeIMG.drawImgDef("ReportField"));
		childItem.setFont(nodeFont);
		List<Map<String, String>> errorList = new ArrayList<>();
		Map<String, String> mapErrors = new HashedMap();
		mapErrors.put("innerId", innerId);
		mapErrors.put("errorInfo", errorInfo);
		mapErrors.put("propertyName", propertyName);
		errorList.add(mapErrors);
		childItem.setData("errorList", errorList);
		childItem.setData("id", entityId);
		childItem.setData("type", "Ref");
		childItem.setData("EntityType", entityType);

	}

	/**
	 * Groups database differences per table id among "DB" nodes only. The first record supplies
	 * the label, and each record's description becomes one message in the node's list.
	 */
	private void buildDBTree(TreeItem parentItem, String entityId, String errorInfo, String tableName) {
		TreeItem[] items = parentItem.getItems();
		for (TreeItem item : items) {
			if (entityId.equals(item.getData("id")) && "DB".equals(item.getData("type"))) {
				List<String> errorList = (List<String>) item.getData("errorList");
				errorList.add(errorInfo);
				item.setData("errorList", errorList);
				return;
			}
		}
		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(tableName);
		childItem.setImage(ComposeIMG.drawImgDef("Synchro"));
		childItem.setFont(nodeFont);
		List<String> errorList = new ArrayList<>();
		errorList.add(errorInfo);
		childItem.setData("id", entityId);
		childItem.setData("type", "DB");
		childItem.setData("errorList", errorList);

	}

	/**
	 * Adds one node per record with no id and no grouping, so two records with the same table name
	 * give two nodes. The missing id is what stops these nodes from being opened or synced.
	 */
	private void buildGOTTree(TreeItem parentItem, String errorInfo, String tableName) {
		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(tableName);
		childItem.setImage(ComposeIMG.drawImgDef("DeleteDB"));
		childItem.setFont(nodeFont);
		List<String> errorList = new ArrayList<>();
		errorList.add(errorInfo);
		childItem.setData("type", "GOT");
		childItem.setData("errorList", errorList);

	}

	/**
	 * Opens rows typed "Ref" or "Duplicate" by finding the entity in the main tree. If it is not
	 * loaded there, an alert is shown and nothing opens. A TreeUiBean loads the entity's panel,
	 * and a non-blank innerId also selects that inner node and loads its properties into the panel
	 * table.
	 */
	private void openEntity(TableItem selectItem) {
		if ("Ref".equals(selectItem.getData("type")) || "Duplicate".equals(selectItem.getData("type"))) {
			String entityId = (String) selectItem.getData("id");
			String innerId = (String) selectItem.getData("innerId");
			TreeItem item = FormDataSyn.getEntityTreeItem(entityId);
			if (item == null) {
				GOTMessageDialog.alert("节点不在当前层");
				return;
			}
			TreeUiBean bean = new TreeUiBean(item, false);// 加载面板
			if (StringUtils.isNotBlank(innerId)) {
				TreeItem child = FormDataSyn.getTreeItemById(innerId, bean.treeUip);// 获取指定节点的属性
				if (child != null) {
					bean.treeUip.getTree().setSelection(child); // 选中指定属性
					GOTNode element = TreeUIUtil.getCurrentElement2(child);
					bean.treeUip.loadTableValue(bean.treeUip.getTable(), element, child);
				}
			}
		}

	}

	// 双击事件
	private void openEntity(TreeItem selectItem) {
		// Any typed node with an id is opened, which includes "DB" nodes as well as "Ref" and
		// "Duplicate" nodes. Typed nodes without an id get a warning that depends on whether they
		// are GOT nodes. Category nodes, which have no type, do nothing.
		String entityId = (String) selectItem.getData("id");
		if (selectItem.getData("type") != null && entityId != null) {
			String innerId = (String) selectItem.getData("innerId");
			TreeItem item = FormDataSyn.getEntityTreeItem(entityId);
			if (item == null) {
				MessageDialog.openWarning(shell, "提示", "节点不在当前层");
				return;
			}
			TreeUiBean bean = new TreeUiBean(item, false);// 加载面板
			if (StringUtils.isNotBlank(innerId)) {
				TreeItem child = FormDataSyn.getTreeItemById(innerId, bean.treeUip);// 获取指定节点的属性
				if (child != null) {
					bean.treeUip.getTree().setSelection(child); // 选中指定属性
					GOTNode element = TreeUIUtil.getCurrentElement2(child);
					bean.treeUip.loadTableValue(bean.treeUip.getTable(), element, child);
				}
			}
		} else {
			if ("GOT".equals(selectItem.getData("type")) && entityId == null) {
				MessageDialog.openWarning(shell, "提示", "GOT表不存在, 不能打开关联节点");
			} else if (selectItem.getData("type") != null && entityId == null) {
				MessageDialog.openWarning(shell, "提示", "未能获取此节点实体id，无法打开关联节点");
				return;
			}
		}
	}
	
	/**
	 * Collects the ids of the selected "DB" nodes into a set, so repeated ids are sent once, and
	 * passes them to the database service. Any exception is logged and reported as a failure
	 * dialog instead of being thrown.
	 */
	public void doSyncNodes() {
		Set<String> tableEntityIds = new HashSet<String>();
		for (int i = 0; i < selects.length; i++) {
			if (!"GOT".equals(selects[i].getData("type"))) {
				if ("DB".equals(selects[i].getData("type"))) {
					String entityId = (String) selects[i].getData("id");
					tableEntityIds.add(entityId);
				}
			}
		}
		
		try {
			LoadXmlCore.databaseServices.syncTables(tableEntityIds);
			GOTMessageDialog.info("同步成功");
		} catch (Exception e) {
		    Logger.getLogger(SafeModeForm.class).error("同步错误", e);
			GOTMessageDialog.alert("同步失败");
		}
	}
	/**
	 * Returns the "name" attribute of refElement, or of the descendant whose "id" attribute equals
	 * refinnerid when that is not blank. A missing descendant makes the attribute read throw
	 * NullPointerException.
	 */
	public String getPropertyValue(Element refElement, String refinnerid) {
		if (StringUtils.isNotBlank(refinnerid)) {
			Element innerNode = (Element) refElement.selectSingleNode(String.format(".//*[@id='%s']",refinnerid));
			return innerNode.attributeValue("name");
		}
		return refElement.attributeValue("name");
	}
	

}
