/*
 * Builds the GOT view: a button bar, info and title rows, a load progress bar, and a tree beside a
 * property table. It then disables the buttons and starts loading. The constructor publishes
 * itself and other shared objects through static fields such as configComposite,
 * GOTMessageDialog.shell and DPIZOOM, which static methods like text_static_info read. Loading
 * runs LoadXmlCore.load on a background thread, then builds the main TreeUi back on the UI thread
 * and inserts it at index 0 of FormDataSyn.treeUis. Button and menu actions go through run, which
 * logs and shows any exception. A layer change flagged by setLayerChange becomes a reload in
 * reloadAfterChange.
 */
package info.dravedor.got.ui;

import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.ui.AnalysisResultPage;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.ProgressBarExchangeLayer;
import info.dravedor.got.tool.SafeModeForm;
import info.dravedor.got.tool.SwitchCurrentLayerDialog;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.tool.UserSerachRange;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;
import info.dravedor.got.util.TreeUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT视图的内容：工具按钮、编辑范围和统计、标题和状态行、加载进度条、GOT树和属性表。
 * 创建时在后台加载模型(LoadXmlCore.load)，完成后建立主树(FormDataSyn.treeUis的第一个)，安全模式时打开错误列表。
 */
public class ConfigComposite extends Composite {

	private static Logger log = Logger.getLogger(ConfigComposite.class);

	public static ConfigComposite configComposite;

	public static LoadProgressBar progressBar;

	/**
	 * Cached table count; text_static_info fetches it and fromNum again only while it is 0, so a
	 * model with no tables is recounted on each call.
	 */
	public static int tableNum;

	public static int fromNum;

	/**
	 * Number of selected nodes shown in the info row; text_static_info only reads it.
	 */
	public static int selectNum;

	/** 屏幕DPI与96的比 */
	public static BigDecimal DPIZOOM;

	/** "标签"开关：在节点右侧显示【标签】，与GOTUtil.button_label一致 */
	public Button button_label;

	public Button button_restart;

	public Label text_Label_title;

	public Label layer_label;

	public Table table;

	private Tree tree;

	private Label info_label;

	private Label unsaved_label;

	private Label op_label;

	/**
	 * Every push button made by button(), the 工具 button included; buttonEnable switches them
	 * together, and the check boxes are not in it.
	 */
	private final List<Button> buttons = new ArrayList<Button>();

	/**
	 * Written by setLayerChange and read and cleared on the UI thread in reloadAfterChange;
	 * volatile makes a write from any thread visible there.
	 */
	private volatile boolean layerChanged;

	/**
	 * Like Runnable but allowed to throw checked exceptions, which run(String, Action) catches.
	 */
	private interface Action {
		void run() throws Exception;
	}

	public ConfigComposite(Composite parent, int style) {
		super(parent, style);
		configComposite = this;
		GOTMessageDialog.shell = getShell();
		ConsoleViewerOp.consoleViewerOp = new ConsoleViewerOp();
		// For example a 144 DPI screen gives 144/96 = 1.50, rounded half up to two decimals.
		DPIZOOM = new BigDecimal(getDisplay().getDPI().x).divide(new BigDecimal(96), 2, RoundingMode.HALF_UP);
		// The composite is stretched to fill only under a FormLayout parent; other layouts keep
		// their own layout data.
		if (parent.getLayout() instanceof FormLayout) {
			FormData data = new FormData();
			data.left = new FormAttachment(0);
			data.right = new FormAttachment(100);
			data.top = new FormAttachment(0);
			data.bottom = new FormAttachment(100);
			setLayoutData(data);
		}
		setLayout(new GridLayout());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new RowLayout());
		button(bar, "编辑范围", () -> {
			// Reload is disabled before the edit scope dialog opens.
			button_restart.setEnabled(false);
			new SwitchCurrentLayerDialog(getShell(), SWT.DIALOG_TRIM).open();
		});
		button(bar, "最大编号", this::searchMaxId);
		button(bar, "层链升级", () -> AnalysisResultPage.getInstance().show());
		button(bar, "错误列表", this::showErrors);
		// With a null action the button gets no run listener; createTools attaches opening the
		// menu instead.
		createTools(button(bar, "工具", null));
		// Toggles are not added to buttons, so init and buttonEnable leave them usable.
		button_label = toggle(bar, "标签", "显示节点的【标签】", GOTUtil.button_label, selected -> {
			GOTUtil.button_label = selected;
			for (TreeUi treeUi : FormDataSyn.treeUis) {
				treeUi.redrawTree();
			}
		});
		toggle(bar, "前缀", "实体名称带名称空间前缀", GOTUtil.button_pre, selected -> {
			GOTUtil.button_pre = selected;
			// Prefix and type-text switches only change item texts, so existing items are updated
			// in place; the label switch redraws whole trees.
			refreshTexts();
		});
		toggle(bar, "文本", "节点名称后显示类型", GOTUtil.button_text, selected -> {
			GOTUtil.button_text = selected;
			refreshTexts();
		});
		button_restart = button(bar, "重新加载", this::reload);

		Composite info = row(3);
		layer_label = label(info);
		info_label = label(info);
		unsaved_label = label(info);
		unsaved_label.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		Composite title = row(2);
		text_Label_title = label(title);
		op_label = label(title);
		progressBar = new LoadProgressBar(this, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree = new Tree(sashForm, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table = createPropertyTable(sashForm);
		// The tree gets 3/5 of the width and the property table 2/5.
		sashForm.setWeights(new int[] { 3, 2 });

		// init runs before load so the buttons are disabled while the model loads.
		init();
		load();
	}

	/**
	 * 属性表：属性名和值两列
	 */
	static Table createPropertyTable(Composite parent) {
		Table propertyTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		propertyTable.setHeaderVisible(true);
		propertyTable.setLinesVisible(true);
		for (String name : new String[] { "属性", "值" }) {
			TableColumn column = new TableColumn(propertyTable, SWT.NONE);
			column.setText(name);
			column.setWidth(150);
		}
		return propertyTable;
	}

	private Button button(Composite parent, String text, Action action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		if (action != null) {
			// The listener is added only when there is an action, but the button is collected
			// either way.
			button.addListener(SWT.Selection, e -> run(text, action));
		}
		buttons.add(button);
		return button;
	}

	private Button toggle(Composite parent, String text, String tip, boolean selected,
			Consumer<Boolean> action) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setToolTipText(tip);
		button.setSelection(selected);
		button.addListener(SWT.Selection, e -> action.accept(button.getSelection()));
		return button;
	}

	/**
	 * "工具"下拉菜单：DoMerge的各项功能
	 */
	private void createTools(Button tools) {
		Menu menu = new Menu(tools);
		// Each entry is {label, Action}; a null entry becomes a menu separator.
		Object[][] items = { { "匹配提示", (Action) () -> DoMerge.doMatchingTips(tools) },
				{ "匹配调整", (Action) () -> DoMerge.doMatching(tools) }, { "保存全部", (Action) DoMerge::doSaveAll },
				{ "保存修改的表单", (Action) DoMerge::saveModifiedForm }, { "检查所有表", (Action) DoMerge::checkAllTable },
				{ "检查选中的表", (Action) DoMerge::checkSelectTable },
				{ "字段使用次数", (Action) DoMerge::checkFormDataSourceFieldRate },
				{ "修复枚举数值", (Action) DoMerge::resetEnum }, { "同步字段顺序", (Action) DoMerge::synchronizeColumnOrder },
				{ "清理多余表", (Action) DoMerge::cleanSplithTable }, { "修改DIM", (Action) DoMerge::modifyDim },
				{ "引用GOT", (Action) DoMerge::refGOTPrint }, null, { "当前层", (Action) DoMerge::getCurrentLayer },
				{ "创建层", (Action) DoMerge::createLayer }, { "回收层", (Action) DoMerge::recycleLayer },
				{ "打层", (Action) DoMerge::packLayer }, { "导入模块", (Action) DoMerge::moduleImport },
				{ "导出模块", (Action) DoMerge::moduleExport }, { "删除模块", (Action) DoMerge::moduleDelete }, null,
				{ "打包解决方案", (Action) DoMerge::packSolution }, { "创建解决方案", (Action) DoMerge::createSolution },
				{ "打包增量解决方案", (Action) DoMerge::packSolutionExtension },
				{ "创建增量解决方案", (Action) DoMerge::createSolutionExtension } };
		for (Object[] item : items) {
			if (item == null) {
				new MenuItem(menu, SWT.SEPARATOR);
				continue;
			}
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText((String) item[0]);
			// item is this iteration's array, so each menu item runs its own action.
			menuItem.addListener(SWT.Selection, e -> run((String) item[0], (Action) item[1]));
		}
		tools.addListener(SWT.Selection, e -> {
			// Opens the menu just below the button's bottom-left corner, in display coordinates.
			menu.setLocation(tools.toDisplay(0, tools.getSize().y));
			menu.setVisible(true);
		});
	}

	private void run(String name, Action action) {
		try {
			// Any exception is logged and shown to the user instead of reaching the SWT listener.
			action.run();
		} catch (Exception e) {
			log.error(name + "出错", e);
			GOTMessageDialog.alert(e);
		}
	}

	private Composite row(int columns) {
		Composite row = new Composite(this, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout(columns, false);
		layout.marginHeight = 0;
		row.setLayout(layout);
		return row;
	}

	private static Label label(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return label;
	}

	private static void setText(Label label, String text) {
		label.setText(text == null ? "" : text);
		// null shows as empty; the parent is laid out again so a longer text gets room.
		label.getParent().layout();
	}

	/**
	 * 在后台加载模型，完成后建立主树
	 */
	private void load() {
		progressBar.setShellText("正在加载GOT模型");
		progressBar.setProgressBar(10);
		Display display = getDisplay();
		// LoadXmlCore.load runs off the UI thread; building the tree goes back through asyncExec
		// because SWT widgets may only be touched on the UI thread.
		new Thread(() -> {
			LoadXmlCore.load();
			display.asyncExec(() -> {
				// The view may have been closed while the model was loading.
				if (isDisposed()) {
					return;
				}
				TreeUi treeUi = new TreeUi(tree, table, (Element) null);
				// Index 0 makes it the main tree that other code takes through treeUis.get(0).
				FormDataSyn.treeUis.add(0, treeUi);
				// 建树失败时TreeUi已显示错误并允许重新加载
				if (treeUi.itemsMap.containsKey("GOT")) {
					treeUi.redrawTree();
					treeUi.afterInit();
					LoadXmlCore.softModel();
				}
			});
		}, "GOT加载").start();
	}

	/**
	 * 重新加载：还没有主树时重新开始加载，否则主树重新加载模型
	 */
	private void reload() {
		button_restart.setEnabled(false);
		// With no main tree the load starts from scratch; otherwise the existing main tree reloads
		// through the exchange-layer path.
		if (FormDataSyn.treeUis.isEmpty()) {
			load();
		} else {
			GOTMessageDialog.showExchangeLayer();
		}
	}

	// 按当前开关刷新已建立的树节点的文字
	private void refreshTexts() {
		for (TreeUi treeUi : FormDataSyn.treeUis) {
			for (TreeItem item : treeUi.getTree().getItems()) {
				refreshTexts(treeUi, item);
			}
		}
	}

	/**
	 * Walks every item depth-first; an item without a GOT node keeps its text, but its children
	 * are still visited.
	 */
	private void refreshTexts(TreeUi treeUi, TreeItem item) {
		GOTNode node = TreeUIUtil.getCurrentElement2(item);
		if (node != null) {
			item.setText(treeUi.getTreeItemText(node));
		}
		for (TreeItem child : item.getItems()) {
			refreshTexts(treeUi, child);
		}
	}

	private void searchMaxId() {
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		String layer = layers.getCurrentLayer();
		// 实体id：[方案或插件.]类型码 + 层级 + 5位序号
		String prefix = "";
		// In the app or ext layer with solution demo.crm the prefix is "demo.crm."; plg uses the
		// plugin name, and other layers get none.
		if ("app".equals(layer) || "ext".equals(layer)) {
			prefix = layers.getCurrentSolutionName() + ".";
		} else if ("plg".equals(layer)) {
			prefix = layers.getCurrentSolutionPluginName() + ".";
		}
		String level = String.valueOf(ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layer));
		new UserSerachRange(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, prefix, level).open();
	}

	/**
	 * 错误列表：模型加载时的引用错误、重复节点和节点Schema错误，数据库结构差异
	 */
	@SuppressWarnings("unchecked")
	public void showErrors() {
		List<Map<String, Object>> dataRefs = new ArrayList<Map<String, Object>>();
		Map<String, Object> errors = ObjectContainer.getInstance(GOTManager.class).getErrors();
		// Any key in the error map may be missing: refErrors is then skipped, and duplicates and
		// misMatchSchemas default to empty maps.
		Object refErrors = errors.get("refErrors");
		if (refErrors != null) {
			for (RefErrorItemVO error : (List<RefErrorItemVO>) refErrors) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("entityId", error.getEntityId());
				row.put("EntityName", error.getEntityName());
				row.put("innerId", error.getInnerId());
				row.put("propertyName", error.getPropertyName());
				row.put("errorInfo", error.getErrorInfo());
				row.put("EntityType", error.getEntityType());
				dataRefs.add(row);
			}
		}
		List<Map<String, Object>> dataDBs = new ArrayList<Map<String, Object>>();
		// If the database check fails it is logged and recorded, and the list opens with no
		// database rows.
		try {
			dataDBs = LoadXmlCore.databaseServices.validateTables();
		} catch (Exception e) {
			log.error("数据库结构校验失败", e);
			TreeOperationInfo.addErrorInfo("数据库结构校验失败：" + e.getMessage());
		}
		Object misMatchSchemas = errors.getOrDefault("misMatchSchemas", new HashMap<>());
		new SafeModeForm(getShell(), SWT.SHELL_TRIM, dataRefs, dataDBs,
				(Map<String, Object>) errors.getOrDefault("duplicates", new HashMap<String, Object>()),
				(Map<EntityType, List<Map<String, String>>>) misMatchSchemas).open();
	}

	/**
	 * 初始状态：按钮不可用，不显示标题
	 */
	public void init() {
		buttonEnable(false);
		text_Label_title.setVisible(false);
		set_text_op_info("");
	}

	public void buttonEnable(boolean enable) {
		for (Button button : buttons) {
			button.setEnabled(enable);
		}
	}

	/**
	 * 顶部信息：编辑范围，表、窗体数、选中的节点数和未保存的实体
	 */
	public static void text_static_info() {
		// Returns quietly before the view exists, after it is disposed, or before the services are
		// loaded.
		if (configComposite == null || configComposite.isDisposed() || LoadXmlCore.gotServices == null) {
			return;
		}
		if (tableNum == 0) {
			tableNum = GotXmlDto.getInstance().getTableCount();
			fromNum = GotXmlDto.getInstance().getFormCount();
		}
		setText(configComposite.info_label, String.format("表：%d  窗体：%d  选中：%d", tableNum, fromNum, selectNum));
		setText(configComposite.layer_label, scopeText());
		// 重新加载时未保存的修改已清空
		configComposite.setUnsavedText();
	}

	// 与SwitchCurrentLayerDialog切换后显示的相同
	private static String scopeText() {
		// app and ext show the solution, plg also shows the plugin, and any other layer shows only
		// the layer and user.
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		String layer = layers.getCurrentLayer();
		if ("app".equals(layer)) {
			return "层：" + layer + "  方案：" + layers.getCurrentSolutionName() + "  用户：" + layers.getCurrentUserId();
		} else if ("plg".equals(layer)) {
			return String.format("层：%s 方案：%s 插件：%s 用户：%s", layer, layers.getCurrentSolutionName(),
					layers.getCurrentSolutionPluginName(), layers.getCurrentUserId());
		} else if ("ext".equals(layer)) {
			return "层：" + layer + " 方案：" + layers.getCurrentSolutionName() + " 用户：" + layers.getCurrentUserId();
		}
		return "层：" + layer + " 用户：" + layers.getCurrentUserId();
	}

	/**
	 * 标题：树节点的路径
	 */
	public void set_text_Label_title(TreeItem item) {
		// Each ancestor is prepended, so item C under B under A gives A > B > C.
		StringBuilder path = new StringBuilder(item.getText());
		for (TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
			path.insert(0, parent.getText() + " > ");
		}
		setText(text_Label_title, path.toString());
	}

	/**
	 * 状态行：最近一次操作的结果
	 */
	public void set_text_op_info(String info) {
		setText(op_label, info);
	}

	public void setUnsavedText() {
		String unsaved = GotXmlDto.getInstance().getUnsaveText();
		// Empty unsaved text clears the label instead of showing the prefix alone.
		setText(unsaved_label, unsaved.isEmpty() ? "" : "未保存：" + unsaved);
	}

	/**
	 * 编辑范围在别处改变了(JDT服务的"LayerChange"通知)，reloadAfterChange时重新加载
	 */
	public void setLayerChange() {
		layerChanged = true;
	}

	public void reloadAfterChange() {
		// The flag is tested on the UI thread and cleared before reloading, so repeated calls with
		// no new setLayerChange between them do nothing.
		Display.getDefault().asyncExec(() -> {
			if (!layerChanged || isDisposed()) {
				return;
			}
			layerChanged = false;
			// 正在重新加载(如本视图切换编辑范围后)时不再加载
			ProgressBarExchangeLayer exchanging = ProgressBarExchangeLayer.barExchangeLayer;
			// Reloads only when no exchange-layer window is open.
			if (exchanging == null || exchanging.shell.isDisposed()) {
				reload();
			}
		});
	}

	/**
	 * 视图顶部的加载进度条(带提示文字)。
	 */
	public static class LoadProgressBar extends Composite {

		private final Label label;

		private final ProgressBar bar;

		public LoadProgressBar(Composite parent, int style) {
			super(parent, style);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			setLayout(layout);
			label = new Label(this, SWT.NONE);
			bar = new ProgressBar(this, SWT.SMOOTH);
			bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		public void setShellText(String text) {
			setText(label, text);
		}

		public void setProgressBar(int percent) {
			// The bar keeps SWT's default maximum of 100, so the value is a percentage and load's
			// 10 shows one tenth.
			bar.setSelection(percent);
		}
	}
}
