/*
 * Drives the layer chain upgrade result page on the sample installation, with a market server
 * running in this process, through tests that run in a fixed order and share state. Setup copies
 * Project/Server aside, gives the market login through a preference store, recreates the demo
 * tables, opens the view and the page, and starts a poll that records and dismisses message boxes
 * into messages. Tests 2 to 7 inspect the 1.1.0 analysis that test 2 leaves in place. Test 8
 * really upgrades; test 9 restores 1.0.0 and forces a database failure. Dialogs are answered by
 * timers in their own event loops, and private page actions are called by reflection.
 */
package dravedor.gdt.designer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static info.dravedor.got.ui.ViewTestSupport.button;
import static info.dravedor.got.ui.ViewTestSupport.click;
import static info.dravedor.got.ui.ViewTestSupport.openView;
import static info.dravedor.got.ui.ViewTestSupport.select;
import static info.dravedor.got.ui.ViewTestSupport.texts;
import static info.dravedor.got.ui.ViewTestSupport.viewShell;
import static info.dravedor.got.ui.ViewTestSupport.waitFor;
import static info.dravedor.got.ui.ViewTestSupport.widgets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.dom4j.Element;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.PackageFiles;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.utils.LayerUpgradeHelper;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.osgi.JDTService;
import dravedor.market.MarketServer;

import info.dravedor.got.database.Database;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;

/**
 * 层链升级(AnalysisResultPage)在样例安装上：应用demo.svc由1.0.0升级到应用市场替身的1.1.0(及引用失效的1.2.0)，
 * 内容分析、筛选、对比、代码、导出，确认升级与失败时的还原。GOT视图开在一个Shell上；数据库为样例安装的PostgreSQL。
 */
@TestMethodOrder(OrderAnnotation.class)
class AnalysisResultPageTest {

	/**
	 * Tables dropped before every sync and at the end. demo_svc$Ticket may be a view after the
	 * failure test, so dropTables handles that case before this list.
	 */
	private static final String[] TABLES = { "Customer", "demo_crm$Visit", "demo_svc$Ticket", "demo_crm_sms$SmsLog" };

	private static File base;
	private static File saved;
	private static HttpServer market;
	private static Display display;
	private static Shell viewShell;
	private static AnalysisResultPage page;
	/** 弹出的提示框的文字 */
	private static final List<String> messages = new ArrayList<>();

	@BeforeAll
	static void openThePageOnTheSample() throws Exception {
		base = SampleInstallation.basePath();
		DesignerServer.prepareStart(base);
		// Snapshot of Project/Server before anything changes it; restoreTheInstallation copies it
		// back.
		saved = Files.createTempDirectory("upgrade-saved").toFile();
		FileUtils.copyDirectory(new File(base, "Project/Server"), saved);
		// Port 0 lets the system choose a free port, which is read back to build
		// MarketUtil.baseUrl.
		market = MarketServer.start(0, new File("../stubs/market"));
		MarketUtil.baseUrl = "http://localhost:" + market.getAddress().getPort() + "/web";
		PreferenceStore preferences = new PreferenceStore();
		// The g3.market preference holds the market login as JSON.
		preferences.setValue("g3.market", "{\"username\":\"demo\",\"password\":\"demo123\",\"experienceCode\":\"\"}");
		// The anonymous plugin returns the store above from getPreferenceStore; the object is only
		// constructed here.
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
		// Recreates the tables from the data dictionary so the database matches the 1.0.0 model
		// before analysis.
		syncTables();

		viewShell = viewShell();
		display = viewShell.getDisplay();
		openView(viewShell);
		// Started before the page opens, so message boxes raised by analysis and upgrade are
		// recorded and answered from here on.
		answerMessages();

		// 打开层链升级：先打开的选择升级文件的窗口加载完后关掉
		page = AnalysisResultPage.getInstance();
		// page.show runs the chain page first. This timer polls every 100 ms until that page's
		// tree has items, then closes its shell asynchronously so show can go on.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				LayerChainPage chain = LayerChainPage.getInstance();
				if (chain.tree != null && chain.tree.getItemCount() > 0) {
					display.asyncExec(chain.shell::close);
				} else {
					display.timerExec(100, this);
				}
			}
		});
		page.show();
	}

	@AfterAll
	static void restoreTheSample() throws Exception {
		// Disposing viewShell also ends the answerMessages poll, which stops rescheduling once
		// that shell is disposed.
		page.getCurrentShell().dispose();
		viewShell.dispose();
		// Drops the entity windows registered by the view and by test 7 so they do not outlive
		// this class.
		FormDataSyn.treeUis.clear();
		market.stop(0);
		// Files are restored and the model re-initialised before the saved copy is deleted and the
		// tables dropped.
		restoreTheInstallation();
		FileUtils.deleteDirectory(saved);
		dropTables();
	}

	@Test
	@Order(1)
	void aTargetThatBreaksAReferenceIsStoppedWithTheRelationErrorDialog() throws Exception {
		// The error dialog poll is registered before analysing so it is running when the dialog
		// opens. Its rows fill in asynchronously, hence the wait.
		List<String> rows = dialogRows("升级模型节点引用异常");
		analyse("1.2.0");
		assertTrue(waitFor(() -> !rows.isEmpty()), "超时");
		assertEquals(List.of("Table【demo.svc.Ticket】 TableField【Fee】 Extends 引用的实体【20100009 Money】不存在"), rows);
		// No message box appears, because the failed analysis shows only the error dialog.
		assertEquals(List.of(), messages);
		assertEquals("GOT(0/29)", gotTree().getItem(0).getText());
		assertFalse(button(page.getCurrentShell(), "确认升级").isEnabled());
	}

	@Test
	@Order(2)
	void analysisListsTheChangesOfTheTargetVersionWithTheirKindsAndLevels() throws Exception {
		analyse("1.1.0");
		assertTrue(waitFor(() -> !messages.isEmpty()), "超时");
		assertEquals(List.of("分析完成"), messages);
		TreeItem got = gotTree().getItem(0);
		// Each entry is built by results: entity, modifyType, modifyLevel and, where present,
		// innerId.
		assertEquals(List.of("demo.svc.TicketPriority Entity_Add Must", "demo.svc.TicketState Entity_Rename Must",
				"demo.svc.TicketState InnerNode_Rename Must 50002", "demo.svc.TicketState InnerNode_Property_Value Must 50002"),
				results(item(got, "Dictionary", "Enums")));
		assertEquals(List.of("demo.svc.Ticket InnerNode_Property_Value Must 50003", "demo.svc.Ticket InnerNode_Add Must 50006"),
				results(item(got, "Dictionary", "Tables")));
		assertEquals(List.of("demo.svc.Ticket InnerNode_Add Must 50009", "demo.svc.Ticket InnerNode_Add Must 50010",
				"demo.svc.Ticket InnerNode_Order Must"), results(item(got, "Forms")));
		// A successful analysis enables confirm, which the upgrade test later depends on.
		assertTrue(button(page.getCurrentShell(), "确认升级").isEnabled());
	}

	@Test
	@Order(3)
	void theFilterButtonShowsAndNarrowsTheResultTree() {
		ToolBar filterBar = toolItem("筛选").getParent();
		// The toolbar must be at least its preferred width, or the filter item would be clipped;
		// the message shows both bounds.
		assertTrue(filterBar.getSize().x >= filterBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, filterBar.getBounds() + " " + toolItem("筛选").getBounds());
		// Each filter call clears or sets one option and confirms. The tree is rebuilt each time,
		// so its root is fetched again after every call.
		filter("修改", false);
		TreeItem got = gotTree().getItem(0);
		assertEquals(List.of("demo.svc.TicketPriority"), texts(item(got, "Dictionary", "Enums")));
		assertEquals(List.of(), texts(item(got, "Forms")));
		filter("修改", true);
		filter("新增", false);
		assertEquals(List.of("demo.svc.TicketState"), texts(item(got = gotTree().getItem(0), "Dictionary", "Enums")));
		assertEquals(List.of("demo.svc.Ticket"), texts(item(got, "Forms")));
		filter("新增", true);
		// With both options set again, Enums shows TicketPriority and TicketState once more.
		assertEquals(2, item(gotTree().getItem(0), "Dictionary", "Enums").getItemCount());
	}

	@Test
	@Order(4)
	void theCompareViewsShowBothSidesTheDetailsAndTheFormStructure() {
		select(item(gotTree().getItem(0), "Dictionary", "Tables", "demo.svc.Ticket"));
		// The page's trees come back in a fixed order: 0 results, 1 compare structure, 2 node
		// properties, 3 Java methods.
		Tree compare = widgets(page.getCurrentShell(), Tree.class).get(1);
		assertEquals("Ticket\n  TableFields\n    State\n    Priority\n  TableIndexes\n  TableFieldGroups\n",
				dump(compare.getItem(0), ""));
		select(find(compare.getItem(0), "State"));
		TreeItem extend = Arrays.stream(widgets(page.getCurrentShell(), Tree.class).get(2).getItems())
				.filter(i -> "Extends".equals(i.getText())).findFirst().get();
		// The property tree shows the current value in column 1 and the upgraded one in column 2;
		// Extends follows the enum rename.
		assertEquals(List.of("demo.svc.TicketState", "demo.svc.TicketStatus"), List.of(extend.getText(1), extend.getText(2)));

		select(item(gotTree().getItem(0), "Forms", "demo.svc.Ticket"));
		select(find(compare.getItem(0), "FormDesign"));
		// The details dialog holds one table row, with its non-empty cells joined by spaces.
		assertEquals(List.of("调整顺序 必须处理 Form【demo.svc.40500001 demo.svc.Ticket】画面结构调整"),
				dialogRows(compare, "查看详情", "查看详情"));
		// The details dialog must be gone before the structure dialog is opened from the same
		// menu.
		assertTrue(waitFor(() -> Arrays.stream(display.getShells()).noneMatch(s -> "查看详情".equals(s.getText()))), "超时");
		String main = "FormDesign\n  Group::Main\n    StringEditor::Ticket_Title\n";
		// The structure dialog holds two trees, current then upgraded. The upgrade reorders the
		// editors and adds Ticket_Priority.
		assertEquals(List.of(main + "    StringEditor::Ticket_Customer\n    EnumEditor::Ticket_State\n",
				main + "    EnumEditor::Ticket_State\n    EnumEditor::Ticket_Priority\n    StringEditor::Ticket_Customer\n"),
				dialogRows(compare, "对比结构", "结构对比"));
	}

	@Test
	@Order(5)
	void theJavaTabShowsTheMethodsOfBothSides() {
		select(item(gotTree().getItem(0), "Dictionary", "Tables", "demo.svc.Ticket"));
		Tree methods = widgets(page.getCurrentShell(), Tree.class).get(3);
		assertEquals("Ticket\n  isClosed() : boolean\n  isUrgent() : boolean\n", dump(methods.getItem(0), ""));
		select(methods.getItem(0).getItem(0));
		CompareViewerSwitchingPane pane = widgets(page.getCurrentShell(), CompareViewerSwitchingPane.class).get(0);
		// The code text is the StyledText that sits directly beside the switching pane, not one
		// nested inside it.
		StyledText code = widgets(pane.getParent(), StyledText.class).stream().filter(t -> t.getParent() == pane.getParent())
				.findFirst().get();
		assertTrue(code.getText().contains("return getState() == TicketState.Closed;"), code.getText());
		// The tool item switches the viewer to the upgraded source; "当前方法" switches back to the
		// current one.
		view("升级方法");
		assertTrue(code.getText().contains("return getState() == TicketStatus.Done;"), code.getText());

		select(methods.getItem(0).getItem(1));
		view("当前方法");
		// isUrgent exists only in the upgrade, so the current side shows no text.
		assertEquals("", code.getText());
		view("升级方法");
		assertTrue(code.getText().contains("return getPriority() == TicketPriority.High && !isClosed();"), code.getText());
	}

	@Test
	@Order(6)
	void theExportedWorkbookHoldsTheRows() throws Exception {
		// the unchanged entities shown too: they have no rows
		filter("未修改", true);
		gotTree().deselectAll();
		File xls = new File(saved.getParentFile(), "层链分析结果.xls");
		// 导出结果：文件对话框(本地的)之后做的
		Method export = AnalysisResultPage.class.getDeclaredMethod("exportResultAsExcel", String.class);
		export.setAccessible(true);
		export.invoke(page, xls.getPath());
		List<String> rows = new ArrayList<>();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
			// Every cell is read as a string, and the cells of a row are joined with " | ".
			for (Row row : workbook.getSheet("内容分析")) {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(cell.getStringCellValue()));
				rows.add(String.join(" | ", cells));
			}
		}
		xls.delete();
		filter("未修改", false);
		// One header row plus 9 change rows (Enums 4, Tables 2, Forms 3) gives 10. Unchanged
		// entities are shown, but they add no rows.
		assertEquals(10, rows.size());
		assertEquals("节点类型 | 节点名称 | 类型 | 内容描述", rows.get(0));
		assertEquals("Enums | demo.svc.TicketState | 重命名节点 | Enum【demo.svc.TicketState】重命名为【demo.svc.TicketStatus】", rows.get(2));
		assertEquals("Tables | demo.svc.Ticket | 新增节点 | 新增TableField节点【Priority】", rows.get(6));
		assertEquals("Forms | demo.svc.Ticket | 调整顺序 | Form【demo.svc.40500001 demo.svc.Ticket】画面结构调整", rows.get(9));
	}

	@Test
	@Order(7)
	void enterRelationOpensTheEntityOfTheMainTree() {
		TreeItem ticket = item(gotTree().getItem(0), "Dictionary", "Tables", "demo.svc.Ticket");
		// the tree is rebuilt by the last filter: the row is shown and laid out first
		gotTree().showItem(ticket);
		// Drains pending events so the row's bounds are laid out before they are read.
		while (display.readAndDispatch()) {
		}
		Event request = new Event();
		// MenuDetect takes display coordinates; the point lies 2 px inside the Ticket row, so the
		// menu is built for that row.
		request.x = gotTree().toDisplay(ticket.getBounds().x + 2, 0).x;
		request.y = gotTree().toDisplay(0, ticket.getBounds().y + 2).y;
		gotTree().notifyListeners(SWT.MenuDetect, request);
		gotTree().getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		// The first menu item opens a second entry in treeUis, whose tree shows the Ticket entity.
		assertEquals(2, FormDataSyn.treeUis.size());
		Tree window = FormDataSyn.treeUis.get(1).getTree();
		assertEquals("Ticket", window.getItem(0).getText());
		window.getShell().close();
	}

	@Test
	@Order(8)
	void confirmWritesTheLayersRenamesTheJavaAltersTheDatabaseAndReloadsTheModel() throws Exception {
		// Clears earlier messages so that only the upgrade's own message is checked.
		messages.clear();
		assertTrue(upgrade());
		assertEquals(List.of("升级完成"), messages);
		assertEquals("1.1.0", PackageFiles.header(new File(base, "Project/Server/DravedorERP/WEB-INF/layers/app/demo.svc.app"),
				"Application.xml").elementText("version"));
		File enums = new File(base, "Project/Server/LayerProject/src/demo/svc/layers/app/enums");
		// TicketState.java is renamed, not copied, so only TicketStatus.java remains.
		assertEquals(List.of("TicketStatus.java"), Arrays.asList(enums.list()));
		assertTrue(JDTService.read(new File(enums, "TicketStatus.java")).contains("public static final int Done = 1;"));
		assertTrue(JDTService.read(new File(enums, "../tables/Ticket.java")).contains("return getState() == TicketStatus.Done;"));
		Database database = new DatabaseService().getDatabase();
		try {
			// The column Priority, added by the upgrade, exists as integer.
			assertEquals("integer", database.getColumns("demo_svc$Ticket").get("Priority"));
		} finally {
			database.close();
		}
		// The reloaded model has node 50006, the InnerNode_Add reported by the analysis test.
		assertEquals("Priority", GotXmlDto.getInstance().getEntityById("demo.svc.30500001").getChildNode("50006").getName());
	}

	@Test
	@Order(9)
	void anUpgradeThatFailsPartWayOffersTheRestoreWhichPutsEverythingBack() throws Exception {
		// 回到1.0.0，再分析1.1.0
		restoreTheInstallation();
		syncTables();
		// Layer info and the chain page are reloaded after the restore so the next analysis starts
		// from 1.0.0.
		LayerUpgradeHelper.getInstance().initLayer();
		LayerChainPage.getInstance().loadPedestal(new HashMap<>());
		LayerChainPage.getInstance().loadSolution(new HashMap<>());
		analyse("1.1.0");
		assertTrue(waitFor(() -> messages.contains("分析完成")), "超时");
		// 数据库拒绝修改：工单表的名称被一个视图占着
		Database database = new DatabaseService().getDatabase();
		try {
			// A view now holds the table's name, so the upgrade's change to that table fails part
			// way; dropTables removes the view later.
			database.execute("drop table \"demo_svc$Ticket\"");
			database.execute("create view \"demo_svc$Ticket\" as select 1 as \"Title\"");
		} finally {
			database.close();
		}
		// Taken after analysis and before the upgrade; the restore must bring every file back to
		// exactly this content.
		Map<String, String> before = snapshot();
		messages.clear();
		assertFalse(upgrade());
		assertTrue(waitFor(() -> !messages.isEmpty()), "超时");
		// answerMessages presses the default button of this question, and the wait below shows
		// that this puts the files back.
		assertTrue(messages.get(0).startsWith("升级错误："), messages.toString());
		assertTrue(messages.get(0).endsWith("是否要还原项目?"), messages.toString());
		assertTrue(waitFor(() -> snapshot().equals(before)), "超时");
		assertFalse(button(page.getCurrentShell(), "确认升级").isEnabled());
	}

	// 选择demo.svc的目标版本，内容分析(按钮在确认框之后做的)
	private static void analyse(String version) throws Exception {
		// demo.svc is set online with the target version; checkBeforeAnalysis must report nothing
		// before analysis runs.
		LayerChainPage chain = LayerChainPage.getInstance();
		SolutionLayerInfo svc = chain.getSolutions().get("demo.svc");
		svc.setOnline(true);
		svc.setTargetVersion(version);
		svc.setAppUserId("demo:demo.svc");
		assertEquals(List.of(), chain.checkBeforeAnalysis());
		// Cleared just before analysis so waits on messages see only what this analysis shows.
		messages.clear();
		Method analysis = AnalysisResultPage.class.getDeclaredMethod("analysis");
		analysis.setAccessible(true);
		analysis.invoke(page);
	}

	/** 确认升级(按钮在关掉工作空间的自动构建之后做的) */
	private static boolean upgrade() throws Exception {
		Method upgrade = AnalysisResultPage.class.getDeclaredMethod("upgrade");
		upgrade.setAccessible(true);
		// The result is false when the upgrade fails, as in the restore test.
		return (Boolean) upgrade.invoke(page);
	}

	/** 代码的显示方式：点工具栏上的一项 */
	private static void view(String tip) {
		ToolItem view = toolItem(tip);
		// The selection is set before the event so the item's state matches a real click.
		view.setSelection(true);
		view.notifyListeners(SWT.Selection, new Event());
	}

	private static ToolItem toolItem(String tip) {
		// Searches every toolbar of the page by tooltip; get() throws if no item matches.
		return widgets(page.getCurrentShell(), ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
				.filter(i -> tip.equals(i.getToolTipText())).findFirst().get();
	}

	/** 安装的layers与LayerProject：相对路径 -> 内容 */
	private static Map<String, String> snapshot() {
		// The sorted keys make equals independent of listing order, and ISO_8859_1 maps each byte
		// to one char, so any file compares byte for byte.
		Map<String, String> files = new TreeMap<>();
		File server = new File(base, "Project/Server");
		for (String dir : new String[] { "DravedorERP/WEB-INF/layers", "LayerProject" }) {
			for (File file : FileUtils.listFiles(new File(server, dir), null, true)) {
				try {
					files.put(server.toPath().relativize(file.toPath()).toString(),
							new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return files;
	}

	private static void restoreTheInstallation() throws IOException {
		// Both trees are deleted first, so files that the upgrade created do not survive;
		// copyDirectory alone would only overwrite. GOTManager then reloads the model from the
		// restored files.
		FileUtils.deleteDirectory(new File(base, "Project/Server/DravedorERP/WEB-INF/layers"));
		FileUtils.deleteDirectory(new File(base, "Project/Server/LayerProject"));
		FileUtils.copyDirectory(saved, new File(base, "Project/Server"));
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}

	/** 筛选：勾选或取消一项 */
	private static void filter(String text, boolean selection) {
		// The timer is set before the tool item opens the filter dialog. Its asyncExec then runs
		// inside that dialog's loop and confirms the option chosen by its button text.
		display.timerExec(100, () -> display.asyncExec(() -> {
			Shell filter = Arrays.stream(display.getShells()).filter(s -> "筛选".equals(s.getText())).findFirst().get();
			for (Button button : widgets(filter, Button.class)) {
				if (text.equals(button.getText())) {
					button.setSelection(selection);
				}
			}
			click(filter, "确认");
		}));
		toolItem("筛选").notifyListeners(SWT.Selection, new Event());
	}

	/** 右键菜单中的一项打开的对话框中表格或树的各行 */
	private static List<String> dialogRows(Tree tree, String menuText, String title) {
		// MenuDetect builds the tree's menu. The dialog poll starts before the item is selected,
		// because selecting it opens the dialog, whose loop runs until it closes, so rows are
		// filled when this returns.
		tree.notifyListeners(SWT.MenuDetect, new Event());
		List<String> rows = dialogRows(title);
		MenuItem menuItem = Arrays.stream(tree.getMenu().getItems()).filter(i -> menuText.equals(i.getText())).findFirst().get();
		menuItem.notifyListeners(SWT.Selection, new Event());
		return rows;
	}

	/** 将打开的对话框(其事件循环中)中表格或树的各行，读后关闭对话框 */
	private static List<String> dialogRows(String title) {
		// Returned empty and filled later on the UI thread by read.
		List<String> rows = new ArrayList<>();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				// Checks every 100 ms until a shell with the title is open.
				Shell dialog = Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElse(null);
				if (dialog == null) {
					display.timerExec(100, this);
					return;
				}
				// 读与关闭在对话框的事件循环中(打开之后)
				display.asyncExec(() -> read(dialog));
			}

			private void read(Shell dialog) {
				for (Table table : widgets(dialog, Table.class)) {
					for (TableItem row : table.getItems()) {
						// Each table row's non-empty columns are joined by spaces, and each tree
						// gives one string of all its items dumped.
						rows.add(IntStream.range(0, table.getColumnCount()).mapToObj(row::getText).filter(t -> !t.isEmpty())
								.collect(Collectors.joining(" ")));
					}
				}
				for (Tree side : widgets(dialog, Tree.class)) {
					rows.add(Arrays.stream(side.getItems()).map(i -> dump(i, "")).collect(Collectors.joining()));
				}
				dialog.close();
			}
		});
		return rows;
	}

	/** 树中文字为text的节点(深度优先) */
	private static TreeItem find(TreeItem parent, String text) {
		// Depth first: the first match wins, and null is returned if none is found.
		for (TreeItem child : parent.getItems()) {
			TreeItem found = text.equals(child.getText()) ? child : find(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String dump(TreeItem item, String indent) {
		// One line per item, indented two spaces per level; for example "Ticket\n  TableFields\n".
		StringBuilder text = new StringBuilder(indent + item.getText() + "\n");
		for (TreeItem child : item.getItems()) {
			text.append(dump(child, indent + "  "));
		}
		return text.toString();
	}

	/** 实体节点下各实体的分析项：名称 调整类型 级别 [内部节点] */
	private static List<String> results(TreeItem entitys) {
		List<String> results = new ArrayList<>();
		for (TreeItem entity : entitys.getItems()) {
			// Each entity item carries its dom4j analysis result as "result". An absent innerId
			// adds an empty part, which trim removes.
			Element result = (Element) entity.getData("result");
			for (Object item : result.elements()) {
				Element e = (Element) item;
				results.add(String.join(" ", entity.getText(), e.attributeValue("modifyType"), e.attributeValue("modifyLevel"),
						e.attributeValue("innerId") == null ? "" : e.attributeValue("innerId")).trim());
			}
		}
		return results;
	}

	private static TreeItem item(TreeItem parent, String... texts) {
		TreeItem item = parent;
		for (String text : texts) {
			// A label matches exactly or when followed by "(", so "Tables" matches "Tables(2)". A
			// missing step throws AssertionError with its text.
			item = Arrays.stream(item.getItems()).filter(i -> i.getText().startsWith(text + "(") || i.getText().equals(text))
					.findFirst().orElseThrow(() -> new AssertionError(text));
		}
		return item;
	}

	private static Tree gotTree() {
		return widgets(page.getCurrentShell(), Tree.class).get(0);
	}

	/** 提示框(标题"提示")记下文字后按默认按钮 */
	private static void answerMessages() {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				// Stops rescheduling once the view shell is disposed at the end.
				if (viewShell.isDisposed()) {
					return;
				}
				for (Shell open : display.getShells()) {
					// The answered flag keeps a box from being handled again while its
					// asynchronous answer is still pending.
					if (open.isVisible() && ("提示".equals(open.getText()) || "提升".equals(open.getText())) && open.getData("answered") == null) {
						open.setData("answered", true);
						// 在提示框的事件循环中(打开之后)应答
						display.asyncExec(() -> {
							messages.add(widgets(open, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty())
									.collect(Collectors.joining()));
							// The default button is pressed when there is one; otherwise the box
							// is just closed.
							if (open.getDefaultButton() != null) {
								open.getDefaultButton().notifyListeners(SWT.Selection, new Event());
							} else {
								open.close();
							}
						});
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	private static void syncTables() throws Exception {
		dropTables();
		DatabaseService service = new DatabaseService();
		service.syncTables(service.getDatadictionary().getTables().keySet());
	}

	private static void dropTables() throws Exception {
		Database database = new DatabaseService().getDatabase();
		try {
			// In PostgreSQL, "drop table if exists" fails on a view, so the view left by the
			// failure test is dropped first.
			if (database.queryLong("select count(*) from pg_views where viewname = ?", "demo_svc$Ticket") > 0) {
				database.execute("drop view \"demo_svc$Ticket\"");
			}
			for (String table : TABLES) {
				database.execute("drop table if exists " + Database.quote(table));
			}
		} finally {
			database.close();
		}
	}
}
