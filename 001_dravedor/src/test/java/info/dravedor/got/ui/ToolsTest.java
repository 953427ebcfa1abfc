/*
 * Exercises the view's global tools and node dialogs against the sample installation's layer files
 * on disk, checking both the widgets and the entity XML held by GotXmlDto. Dialogs are answered by
 * when, which polls the display's shells from timers and acts on a matching one. Its handler is
 * registered before the click or menu choice that opens the dialog. Menus are reached by catching
 * the Menu shown after a click (tool, contextMenu) and firing the chosen item. Tests that change
 * an entity or a layer file restore it through discard, a finally block or a reload, since the
 * view and the static model are shared by all tests.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static info.dravedor.got.ui.ViewTestSupport.click;
import static info.dravedor.got.ui.ViewTestSupport.expand;
import static info.dravedor.got.ui.ViewTestSupport.openView;
import static info.dravedor.got.ui.ViewTestSupport.select;
import static info.dravedor.got.ui.ViewTestSupport.viewShell;
import static info.dravedor.got.ui.ViewTestSupport.waitFor;
import static info.dravedor.got.ui.ViewTestSupport.widgets;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.plugin.GOTPlugin;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.ProgressBarExchangeLayer;

/**
 * The view's global tools and node dialogs on the sample installation: edit scope and the "LayerChange" reload,
 * highest used id, promote sync, form item reset and the DoMerge tools.
 */
class ToolsTest {

	/**
	 * The layer label is expected to end with the current OS user name.
	 */
	private static final String USER = System.getProperty("user.name");
	private static Display display;
	private static Shell shell;
	private static ConfigComposite view;
	private static Path layers;
	/**
	 * Last Menu caught by the Show filters of tool and contextMenu; choose reads it.
	 */
	private static Menu shown;

	@BeforeAll
	static void openTheView() throws Exception {
		layers = SampleInstallation.basePath().toPath().resolve("Project/Server/DravedorERP/WEB-INF/layers");
		// The plugin is started by hand only when no instance exists yet, with the Equinox system
		// bundle context.
		if (GOTPlugin.getDefault() == null) {
			new GOTPlugin().start(EclipseStarter.getSystemBundleContext());
		}
		shell = viewShell();
		display = shell.getDisplay();
		view = openView(shell);
	}

	@AfterAll
	static void close() {
		shell.dispose();
		FormDataSyn.treeUis.clear();
	}

	@Test
	void switchesTheEditScopeReloadingTheTreeOnceWithItsBoldMarksAndKeepsTheHistory() throws Exception {
		List<String> notices = new ArrayList<>();
		// The test never removes the listener from the server, so this flag makes it do nothing
		// once the finally block has run.
		boolean[] listening = { true };
		// as NotificationClient does in the GOT perspective
		JDTHandler.getServer().registerListener(msg -> {
			if (listening[0]) {
				// The suffix records whether the notice arrived on a thread with a current
				// Display, which both reload checks require.
				notices.add(msg + (Display.getCurrent() != null ? " on the UI thread" : ""));
				view.setLayerChange();
				view.reloadAfterChange();
			}
		});
		int[] reloads = { 0 };
		// Counts reloads: each one shows a shell titled 切换编辑范围, which this display-wide Show
		// filter sees.
		Listener count = e -> reloads[0] += "切换编辑范围".equals(((Shell) e.widget).getText()) ? 1 : 0;
		display.addFilter(SWT.Show, count);
		try {
			TreeItem customer = find("Tables", "Customer");
			// In the ent scope Customer is bold and the Sales menu is not; after the switch to obj
			// the marks are reversed.
			assertTrue(bold(customer));
			assertFalse(bold(find("Menus", "Sales")));
			// an unsaved edit, which the reload drops
			GotXmlDto.getInstance().updateEntityElement(GotXmlDto.getInstance().getEntity("60200001"));
			view.setUnsavedText();
			assertTrue(labels().contains("未保存：Menu[1]"));

			// The first switch must cause exactly one reload and one LayerChange notice, and it
			// drops the unsaved label.
			switchTo("obj", reloads, 1);
			assertEquals(Arrays.asList("LayerChange on the UI thread"), notices);
			assertEquals("层：obj 用户：" + USER, view.layer_label.getText());
			assertFalse(labels().stream().anyMatch(text -> text.startsWith("未保存")));
			assertTrue(customer.isDisposed());
			assertTrue(bold(find("Menus", "Sales")));
			assertFalse(bold(find("Tables", "Customer")));

			// the highest used ids in the new scope: the obj layer is the 2nd of the chain
			when(titled("设置查询范围"), range -> click(range, "查询"));
			List<String> rows = new ArrayList<>();
			when(titled("查询当前层最大节点"), form -> {
				for (TableItem row : widgets(form, Table.class).get(0).getItems()) {
					rows.add(row.getText(0) + "=" + row.getText(1));
				}
				form.close();
			});
			click(view, "最大编号");
			assertEquals(Arrays.asList("Enum=1", "DataType=4", "Table=1", "Form=1", "MenuItem=1", "Menu=1", "Report=1", "Class=0"),
					rows);

			// the reload on a change of the edit scope made elsewhere
			notices.clear();
			// A notice sent straight to the server's listeners, without the dialog, must also
			// reload, bringing the count to 2.
			JDTHandler.getServer().notifyListeners("LayerChange");
			waitFor(() -> reloads[0] == 2 && ProgressBarExchangeLayer.barExchangeLayer.shell.isDisposed());
			assertEquals(Arrays.asList("LayerChange on the UI thread"), notices);

			switchTo("ent", reloads, 3);
			assertTrue(bold(find("Tables", "Customer")));
			String history = read(SampleInstallation.basePath().toPath().resolve("Temp/switchCurrentUserHistory.json"));
			assertTrue(history.contains("\"obj\":{") && history.contains("\"ent\":{"), history);
		} finally {
			listening[0] = false;
			display.removeFilter(SWT.Show, count);
		}
	}

	@Test
	void promoteSyncTakesTheLowerLayersChangesAndResetItemsRenamesTheItemsOfARenamedField() throws Exception {
		// obj, below the ent copy of Customer, renamed a field and added one, and an index whose item's id comes first
		Path objTable = layers.resolve("obj/datadictionary/tables/Customer.xml");
		// Read before the rewrite and written back in finally, even if the sync dialog never
		// shows.
		String original = read(objTable);
		write(objTable, original.replace("name=\"Name\" type=\"String\"", "name=\"FullName\" type=\"String\"").replace(
				"\t</TableFields>", "<TableField id=\"20030\" name=\"Email\" type=\"String\" createdLayer=\"obj\" "
						+ "modifiedLayer=\"obj\"><Properties/></TableField></TableFields>").replace("\t</TableIndexes>",
								"<TableIndex id=\"20031\" name=\"EmailIdx\" type=\"Default\" createdLayer=\"obj\" modifiedLayer=\"obj\">"
										+ "<Properties/><TableIndexItem id=\"20032\" name=\"Email\" type=\"Default\" createdLayer=\"obj\" "
										+ "modifiedLayer=\"obj\"><Properties/></TableIndexItem></TableIndex></TableIndexes>"));
		List<String> changes = new ArrayList<>();
		try {
			// The sync dialog is found by its 确认 button; the children of the first node under its
			// first root are the field changes it lists.
			when(s -> widgets(s, Button.class).stream().anyMatch(b -> "确认".equals(b.getText())), sync -> {
				TreeItem fields = widgets(sync, Tree.class).get(0).getItem(0).getItem(0);
				Arrays.stream(fields.getItems()).forEach(item -> changes.add(item.getText()));
				click(sync, "确认");
			});
			contextMenu(find("Tables", "Customer"), "提升同步");
		} finally {
			write(objTable, original);
		}
		// Checked after the file is restored: the sync has already copied the rename, the new
		// field and the new index into entity 30200001.
		assertEquals(Arrays.asList("Name -> FullName", "Email"), changes);
		Element table = GotXmlDto.getInstance().getEntity("30200001");
		assertEquals("FullName", table.selectSingleNode("//TableField[@id='20002']/@name").getText());
		assertNotNull(table.selectSingleNode("//TableField[@id='20030']"));
		assertNotNull(table.selectSingleNode("//TableIndex[@id='20031']/TableIndexItem[@id='20032']"));
		discard("30200001");

		// the user renamed the data source field Code and removed CreditLimit, which an item still shows
		Element form = GotXmlDto.getInstance().getEntity("40200001");
		((Element) form.selectSingleNode("//FormDataSourceField[@id='20002']")).addAttribute("name", "Number");
		form.selectSingleNode("//FormDataSourceField[@id='20006']").detach();
		GotXmlDto.getInstance().updateEntityElement(form);
		expand(find("Forms", "Customer"));
		FormDataSyn.restore("40200001");
		List<String> checked = new ArrayList<>();
		when(titled("重置关联节点名称"), reset -> {
			Arrays.stream(widgets(reset, Tree.class).get(0).getItems()).filter(TreeItem::getChecked)
					.forEach(item -> checked.add(item.getText() + " " + item.getText(2)));
			// Registered from inside the reset dialog, so it catches the box that follows 确定 and
			// adds its text to the same list, giving 修改成功1条 after the checked item.
			answer(checked);
			click(reset, "  确定  ");
		});
		contextMenu(find("Forms", "Customer", "DataSources", "Customer"), "重置字段名");
		assertEquals(Arrays.asList("[StringEditor]Customer_Code 不一致", "修改成功1条"), checked);
		assertEquals("Customer_Number", GotXmlDto.getInstance().getEntity("40200001")
				.selectSingleNode("//FormItem[@id='20009']/@name").getText());
		discard("40200001");
	}

	@Test
	void matchingTipsListAnEntityOffItsSchemaAndMatchingFixesIt() throws Exception {
		// the Phone field, which the edit layer ent added to Customer, got a property its schema lacks
		Element table = GotXmlDto.getInstance().getEntity("30200001");
		((Element) table.selectSingleNode("//TableField[@id='40001']/Properties")).addElement("Property")
				.addElement("Name").setText("Obsolete");
		GotXmlDto.getInstance().updateEntityElement(table);
		select(find("Tables"));
		String extra = "TableField【Phone】:多出:Property:Obsolete";
		assertEquals(Arrays.asList("Table", "Customer", extra), diagnosis("匹配提示"));
		// The adjusting run lists the same line marked 已修改 and removes the property from the
		// entity.
		assertEquals(Arrays.asList("Table", "Customer", extra + ":已修改"), diagnosis("匹配调整"));
		assertNull(GotXmlDto.getInstance().getEntity("30200001").selectSingleNode("//Property[Name='Obsolete']"));
		discard("30200001");
	}

	@Test
	void checksTablesCountsFieldUsageResetsEnumValuesSyncsColumnOrderAndPrintsReferences() throws Exception {
		Path entTable = layers.resolve("ent/datadictionary/tables/Customer.xml");
		String original = read(entTable);
		try {
			TreeItem form = find("Forms", "Customer");
			expand(form);
			select(form);
			assertTrue(message("字段使用次数").startsWith("Customer.Code\t被使用\t1\t次\nCustomer.Name\t被使用\t1\t次\n"));

			// the ent copy of Customer with Phone first: synchronized, its fields follow the obj order again
			LoadXmlCore.gotServices.saveEntity(
					original.replaceFirst("(?s)(<TableFields[^>]*>)(.*?)(\\s*<TableField id=\"40001\".*?</TableField>)", "$1$3$2"));
			assertEquals("Phone", fieldNames("30200001").get(0));
			select(find("Tables", "Customer"));
			tool("同步字段顺序");
			assertEquals(Arrays.asList("Code", "Name", "Type", "Blocked", "CreditLimit", "Phone"), fieldNames("30200001"));
			// After the order sync the entity is no longer in the unsaved map.
			assertFalse(GotXmlDto.getInstance().ifInUnsaveMap("30200001"));

			// the Customer form (obj) is promoted into ent and its data source gets the Phone field
			List<String> result = new ArrayList<>();
			when(titled("检查结果"), check -> {
				result.add(widgets(check, Text.class).get(0).getText());
				check.close();
			});
			tool("检查选中的表");
			// The result window may show after tool returns, so events are dispatched until its
			// text has been read.
			waitFor(() -> !result.isEmpty());
			assertEquals(Arrays.asList("Customer:Form  已修改 OK\n"), result);
			assertEquals("ent", GotXmlDto.getInstance().getEntity("40200001").attributeValue("modifiedLayer"));
			assertNotNull(GotXmlDto.getInstance().getEntity("40200001")
					.selectSingleNode("//FormDataSourceField[@name='Phone']"));

			// From here edits go to the obj layer; finally switches back to ent.
			editIn("obj", "");
			Element enumeration = GotXmlDto.getInstance().getEntity("10200001");
			((Element) enumeration.selectSingleNode("EnumItem[2]/Properties/Property[Name='Value']/Value")).setText("5");
			GotXmlDto.getInstance().updateEntityElement(enumeration);
			select(find("Enums", "CustomerType"));
			assertEquals("已做调整", message("修复枚举数值"));
			assertEquals("1", GotXmlDto.getInstance().getEntity("10200001")
					.selectSingleNode("EnumItem[2]/Properties/Property[Name='Value']/Value").getText());

			// The references window is the first visible shell that was not open before the tool
			// ran.
			Shell refs = open("引用GOT");
			assertEquals("日志打印", refs.getText());
			assertTrue(widgets(refs, Text.class).get(0).getText().contains("<RefEntity id=\"10200001\" name=\"CustomerType\">"
					+ "<Ref entityId=\"30200001\" entityName=\"Customer\" node=\"Type\" property=\"Extends\"/></RefEntity>"));
			refs.close();
		} finally {
			// the JDT service's class of the promoted form is written in the background
			CountDownLatch jdt = new CountDownLatch(1);
			// The latch is released by a task handed to JDTHandler.asyncTask, and awaiting it
			// holds the cleanup until that task has run.
			JDTHandler.asyncTask(jdt::countDown);
			jdt.await();
			write(entTable, original);
			// Removes the form files the promotion into ent created, both under the layers and in
			// the layer project sources.
			deleteTree(layers.resolve("ent/forms"));
			deleteTree(layers.resolve("../../../LayerProject/src/dravedor/erp/layers/ent/forms"));
			editIn("ent", "");
			// Reinitialising GOTManager and GotXmlDto reloads the model from the restored files;
			// restore then rebuilds the tree items of the three touched entities.
			ObjectContainer.getInstance(GOTManager.class).initialize();
			GotXmlDto.getInstance().init();
			FormDataSyn.restore("40200001");
			FormDataSyn.restore("30200001");
			FormDataSyn.restore("10200001");
		}
	}

	// 编辑范围: picks the layer and confirms; waits for the tree to be reloaded (the reloads-th time)
	private static void switchTo(String layer, int[] reloads, int times) {
		// Queued before the click; it sets the combo, fires its Selection and confirms.
		when(titled("编辑范围"), dialog -> {
			Combo layers = widgets(dialog, Combo.class).get(0);
			layers.setText(layer);
			layers.notifyListeners(SWT.Selection, new Event());
			click(dialog, "确定");
		});
		click(view, "编辑范围");
		// A reload counts as done once the counter reaches times and the progress window's shell
		// is disposed.
		waitFor(() -> reloads[0] == times && ProgressBarExchangeLayer.barExchangeLayer.shell.isDisposed());
		// The pause gives a second, unwanted reload time to show before the exact count is
		// checked.
		pause(300);
		assertEquals(times, reloads[0]);
	}

	private static List<String> labels() {
		return widgets(view, Label.class).stream().map(Label::getText).collect(Collectors.toList());
	}

	private static boolean bold(TreeItem item) {
		// A null font counts as not bold; otherwise the first FontData's style is tested for the
		// BOLD bit.
		return item.getFont() != null && (item.getFont().getFontData()[0].getStyle() & SWT.BOLD) != 0;
	}

	// the 诊断信息 tree after a DoMerge matching tool: type, entity and the entity's lines
	private static List<String> diagnosis(String action) {
		List<String> lines = new ArrayList<>();
		when(titled("诊断信息"), dialog -> {
			Tree tree = widgets(dialog, Tree.class).get(0);
			// The first root's first child is the entity type and its first child the entity;
			// selecting it fills the table with that entity's lines.
			TreeItem entity = tree.getItem(0).getItem(0).getItem(0);
			lines.add(tree.getItem(0).getItem(0).getText());
			lines.add(entity.getText());
			tree.setSelection(entity);
			tree.notifyListeners(SWT.Selection, new Event());
			Arrays.stream(widgets(dialog, Table.class).get(0).getItems()).forEach(row -> lines.add(row.getText()));
			dialog.close();
		});
		tool(action);
		waitFor(() -> !lines.isEmpty());
		return lines;
	}

	// the text of the message box a DoMerge tool shows
	private static String message(String action) {
		List<String> texts = new ArrayList<>();
		answer(texts);
		tool(action);
		// The text is read right after tool returns, so the box must have been closed while the
		// tool's handler ran; get(0) throws if it was not.
		return texts.get(0);
	}

	// the window a DoMerge tool leaves open
	private static Shell open(String action) {
		List<Shell> before = Arrays.asList(display.getShells());
		tool(action);
		// get throws NoSuchElementException if the tool left no new visible shell.
		return Arrays.stream(display.getShells()).filter(s -> !before.contains(s) && s.isVisible()).findFirst().get();
	}

	// closes the next message box, keeping its text
	private static void answer(List<String> texts) {
		when(titled("提示"), box -> {
			// All labels of the box are joined without separators.
			texts.add(widgets(box, Label.class).stream().map(Label::getText).collect(Collectors.joining()));
			box.close();
		});
	}

	// an item of the 工具 drop-down of the view
	private static void tool(String label) {
		shown = null;
		// Keeps the last Menu shown; Show events of other widgets leave shown as it is.
		Listener menus = e -> shown = e.widget instanceof Menu ? (Menu) e.widget : shown;
		display.addFilter(SWT.Show, menus);
		click(view, "工具");
		waitFor(() -> shown != null);
		display.removeFilter(SWT.Show, menus);
		choose(label);
	}

	// right click on the item and the entry of its context menu
	private static void contextMenu(TreeItem item, String label) {
		Tree tree = item.getParent();
		// Scrolled into view so the item's bounds lie inside the tree; the click lands two pixels
		// in from its top left corner.
		tree.showItem(item);
		select(item);
		pause(300);
		Rectangle bounds = item.getBounds();
		Event click = new Event();
		// Button 3 is the right mouse button, which opens the tree's context menu.
		click.button = 3;
		click.x = bounds.x + 2;
		click.y = bounds.y + 2;
		shown = null;
		Listener menus = e -> shown = e.widget instanceof Menu ? (Menu) e.widget : shown;
		display.addFilter(SWT.Show, menus);
		tree.notifyListeners(SWT.MouseDown, click);
		waitFor(() -> shown != null);
		display.removeFilter(SWT.Show, menus);
		choose(label);
	}

	private static void choose(String label) {
		// The menu is hidden before the item's Selection is fired, as a real click on an item
		// would close it; get throws if no item has that label.
		shown.setVisible(false);
		MenuItem item = Arrays.stream(shown.getItems()).filter(i -> label.equals(i.getText())).findFirst().get();
		item.notifyListeners(SWT.Selection, new Event());
	}

	// runs action on the first visible shell that matches, once it has shown (seen by two polls, as opening it
	// dispatches events)
	private static void when(Predicate<Shell> match, Consumer<Shell> action) {
		// The poll gives up without notice after 30 seconds; the test then fails on its own wait
		// or assertion.
		long deadline = System.currentTimeMillis() + 30000;
		Set<Shell> seen = new HashSet<>();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell open : display.getShells()) {
				// seen.add returns false only the second time a shell is found, so the action runs
				// on the second poll that sees it; the main shell is never matched.
				if (open != shell && open.isVisible() && match.test(open) && !seen.add(open)) {
					action.accept(open);
					return;
				}
			}
			if (System.currentTimeMillis() < deadline) {
				// Rescheduled every 100 ms until a match is handled or the deadline passes.
				display.timerExec(100, () -> display.asyncExec(poll[0]));
			}
		};
		display.timerExec(100, () -> display.asyncExec(poll[0]));
	}

	private static Predicate<Shell> titled(String title) {
		return open -> title.equals(open.getText());
	}

	private static List<String> fieldNames(String tableId) {
		List<String> names = new ArrayList<>();
		Element table = GotXmlDto.getInstance().getEntityById(tableId).toElement();
		for (Object name : table.selectNodes("TableFields/TableField/@name")) {
			names.add(((org.dom4j.Node) name).getText());
		}
		return names;
	}

	// drops the pending edit of the entity
	private static void discard(String entityId) {
		GotXmlDto.getInstance().saveEntity(entityId);
		FormDataSyn.restore(entityId);
		FormDataSyn.setSaved(FormDataSyn.getEntityTreeItem(entityId));
	}

	// the item reached by texts from the root GOT, looking at any depth for each
	private static TreeItem find(String... path) {
		// Unlike ViewTestSupport.find, each text is searched at any depth below the previous
		// match.
		TreeItem item = FormDataSyn.treeUis.get(0).getTree().getItem(0);
		for (String text : path) {
			item = descendant(item, text);
		}
		return item;
	}

	private static TreeItem descendant(TreeItem parent, String text) {
		// Direct children are checked before any deeper level, then each child's subtree in order;
		// a miss returns null.
		for (TreeItem child : parent.getItems()) {
			if (text.equals(child.getText())) {
				return child;
			}
		}
		for (TreeItem child : parent.getItems()) {
			TreeItem found = descendant(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void pause(long millis) {
		// Waits by running the display's loop rather than sleeping, so timers and dialogs keep
		// being handled.
		long until = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= until);
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void deleteTree(Path dir) throws Exception {
		if (!Files.exists(dir)) {
			return;
		}
		for (File file : Files.walk(dir).map(Path::toFile).sorted((a, b) -> b.getPath().compareTo(a.getPath()))
				.collect(Collectors.toList())) {
			file.delete();
		}
	}
}
