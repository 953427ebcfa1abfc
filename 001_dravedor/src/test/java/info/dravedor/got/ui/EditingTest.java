/*
 * Drives the GOT view with no user: tests select tree items, send Ctrl shortcuts and DEL as
 * synthetic KeyDown events, edit property table cells through double-clicks and their editors, and
 * fake drag and drop events. They then check the property table, the operation label, item colors,
 * the unsaved map and the files under the layers and source folders. openTheView builds the static
 * state once and every test shares it, so each test undoes its own changes with Ctrl+R or restored
 * files. Modal dialogs are answered by a poller started in answering. A repeating timer closes any
 * prompt that none answers and records its text, so noMessageLeftUnanswered fails that test.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static info.dravedor.got.ui.ViewTestSupport.child;
import static info.dravedor.got.ui.ViewTestSupport.expand;
import static info.dravedor.got.ui.ViewTestSupport.find;
import static info.dravedor.got.ui.ViewTestSupport.flush;
import static info.dravedor.got.ui.ViewTestSupport.openView;
import static info.dravedor.got.ui.ViewTestSupport.property;
import static info.dravedor.got.ui.ViewTestSupport.row;
import static info.dravedor.got.ui.ViewTestSupport.select;
import static info.dravedor.got.ui.ViewTestSupport.texts;
import static info.dravedor.got.ui.ViewTestSupport.viewShell;
import static info.dravedor.got.ui.ViewTestSupport.widget;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.handler.CodeOperateHandler;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.node.GOTEntity;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;

/**
 * Editing, node actions and drag and drop in the GOT view on the sample installation, through the tree's
 * shortcuts, the property table's editors and menu, and the tree's drop target; the edit scope is ent.
 */
class EditingTest {

	private static Display display;
	private static Shell shell;
	private static ConfigComposite view;
	private static TreeUi treeUi;
	private static Tree tree;
	private static File layers;
	private static File src;
	/**
	 * Label texts of prompts closed by the timer; drained and checked empty after each test.
	 */
	private static List<String> unanswered = new ArrayList<>();

	@BeforeAll
	static void openTheView() {
		File base = SampleInstallation.basePath();
		layers = new File(base, "Project/Server/DravedorERP/WEB-INF/layers");
		src = SampleInstallation.layerSources();
		shell = viewShell();
		display = shell.getDisplay();
		// The timer starts before the view opens, so a prompt shown while opening is also caught.
		closeUnansweredMessages();
		view = openView(shell);
		// Index 0 is the main window's TreeUi; windows opened by tests come after it.
		treeUi = FormDataSyn.treeUis.get(0);
		tree = treeUi.getTree();
		// ent becomes the edit layer, which the layer messages and the saved paths under ent rely
		// on.
		editIn("ent", "");
	}

	// a message box no test answers is closed after a second (its text kept), so that a failing step does not hang
	private static void closeUnansweredMessages() {
		// A prompt is closed only on the second pass that sees it, so it stays open for at least
		// one period. This gives answering's 100 ms poller time to mark it first.
		for (Shell open : display.getShells()) {
			if (open.isVisible() && "提示".equals(open.getText()) && open.getData("answered") == null) {
				if (open.getData("seen") != null) {
					ok(open, unanswered);
				}
				open.setData("seen", true);
			}
		}
		// The timer reschedules itself until close disposes the shell.
		if (!shell.isDisposed()) {
			display.timerExec(1000, EditingTest::closeUnansweredMessages);
		}
	}

	@AfterEach
	void noMessageLeftUnanswered() {
		// Copied and cleared before the assertion, so one test's messages never carry into the
		// next.
		List<String> left = new ArrayList<>(unanswered);
		unanswered.clear();
		assertEquals(List.of(), left);
	}

	@AfterAll
	static void close() {
		shell.dispose();
		// treeUis is static, so clearing it keeps this view's TreeUi from staying at index 0 for
		// later tests.
		FormDataSyn.treeUis.clear();
	}

	@Test
	void editsPropertiesRefusesAnInvalidValueAndRestores() {
		TreeItem table = find("Tables", "Customer");
		select(table);
		edit("Label", "客户主表");
		assertEquals("客户主表", property(view, "Label"));
		assertEquals("修改成功", opInfo());
		select(find("Tables", "SmsLog"));
		assertEquals(red(), table.getForeground());
		assertTrue(GotXmlDto.getInstance().ifInUnsaveMap("30200001"));
		// Ctrl+R reverts the item: the label returns, the entity leaves the unsaved map and the
		// red mark goes.
		key(table, 'r');
		assertEquals("客户", property(view, "Label"));
		assertFalse(GotXmlDto.getInstance().ifInUnsaveMap("30200001"));
		assertFalse(red().equals(table.getForeground()));

		TreeItem item = find("Enums", "CustomerType");
		expand(item);
		select(item.getItem(0));
		String label = property(view, "Label");
		// The empty label is refused, so the row keeps its old value and the enum item is not
		// marked unsaved.
		edit("Label", "");
		assertEquals("Label: 不能为空", opInfo());
		assertEquals(label, property(view, "Label"));
		assertFalse(GotXmlDto.getInstance().ifInUnsaveMap("10200001"));

		// a new FormItem of a type with DisplayStyle (new under the Group, its type chosen), the style from its dialog
		TreeItem form = find("Forms", "Customer");
		expand(form);
		TreeItem main = find("Forms", "Customer", "Design", "Main");
		// Ctrl+N on the Group opens a type chooser; the new item gets the default name A_FormItem,
		// and the next one later gets A_FormItem1.
		answering(() -> key(main, 'n'), dialog -> {
			org.eclipse.swt.widgets.List types = widget(dialog, org.eclipse.swt.widgets.List.class);
			types.setSelection(new String[] { "FormItem:IntegerEditor" });
			press(dialog, "确定");
		});
		TreeItem added = find("Forms", "Customer", "Design", "Main", "A_FormItem");
		assertNotNull(added, texts(main).toString());
		select(added);
		// A null value only opens the cell's editor, which here is a dialog that the answer fills
		// in.
		answering(() -> edit("DisplayStyle", null), dialog -> {
			widget(dialog, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).setSelection(true);
			widget(dialog, Combo.class, c -> Arrays.asList(c.getItems()).contains("靠左")).setText("居中");
			press(dialog, "确定");
		});
		// The checked box gives Percentage true, and the combo's chosen text is stored as
		// HorizontalAlignment Center.
		assertEquals("{\"Percentage\":true,\"HorizontalAlignment\":\"Center\"}", property(view, "DisplayStyle"));
		// an attachment's file types from their dialog
		answering(() -> key(main, 'n'), dialog -> {
			widget(dialog, org.eclipse.swt.widgets.List.class).setSelection(new String[] { "FormItem:AttachmentEditor" });
			press(dialog, "确定");
		});
		select(find("Forms", "Customer", "Design", "Main", "A_FormItem1"));
		answering(() -> edit("AttachmentFileType", null), dialog -> {
			widget(dialog, org.eclipse.swt.widgets.List.class).setSelection(new String[] { "png", "pdf" });
			press(dialog, "确定");
		});
		assertEquals("png,pdf", property(view, "AttachmentFileType"));
		assertEquals(red(), form.getForeground());
		// Ctrl+R on the form reverts it, which removes the items added under Main.
		key(form, 'r');
		assertNull(find("Forms", "Customer", "Design", "Main", "A_FormItem"));
	}

	@Test
	void savesTheXmlAndJavaOfAClassWithCtrlS() throws Exception {
		File xml = new File(layers, "ent/classes/CustomerService.xml");
		File java = new File(src, "dravedor/erp/layers/ent/classes/base/BaseCustomerService.java");
		// The bytes are kept so the finally block can restore both files exactly, even after a
		// failed assertion.
		byte[] xmlBefore = Files.readAllBytes(xml.toPath());
		byte[] javaBefore = Files.readAllBytes(java.toPath());
		try {
			TreeItem item = find("Classes", "CustomerService");
			select(item);
			edit("Label", "客户服务类");
			assertEquals(red(), item.getForeground());
			// Ctrl+S writes the XML and regenerates the Java base class, whose doc comment carries
			// the label.
			key(item, 's');
			assertTrue(read(xml).contains("<Value>客户服务类</Value>"), read(xml));
			assertTrue(read(java).contains("/** 客户服务类 */"), read(java));
			assertFalse(GotXmlDto.getInstance().ifInUnsaveMap("80400001"));
			assertEquals("已保存：CustomerService", opInfo());
			assertFalse(red().equals(item.getForeground()));
		} finally {
			// the label back in the model, the files as they were
			select(find("Classes", "CustomerService"));
			edit("Label", "客户服务");
			key(find("Classes", "CustomerService"), 's');
			Files.write(xml.toPath(), xmlBefore);
			Files.write(java.toPath(), javaBefore);
		}
	}

	@Test
	void promotesALowerLayersEnumWithCtrlSOnItsItemAndDeletingItThereBringsBackTheLowerOne() throws Exception {
		// Region comes from a lower layer, as its modified layer after the delete shows; saving it
		// while editing in ent copies it into ent's own XML and Java.
		TreeItem item = find("Enums", "Region");
		select(item);
		edit("Label", "地区");
		expand(item);
		TreeItem north = find("Enums", "Region", "North");
		select(north);
		edit("Label", "北部");
		key(north, 's');
		File xml = new File(layers, "ent/datadictionary/enums/Region.xml");
		File java = new File(src, "dravedor/erp/layers/ent/enums/Region.java");
		assertEquals("已提升：Region", opInfo());
		assertTrue(read(xml).contains("<Value>地区</Value>") && read(xml).contains("<Value>北部</Value>"));
		assertEquals("北部", property(view, "Label"));
		assertTrue(java.exists());
		assertEquals("ent", LoadXmlCore.gotServices.getEntity("10300001").getModifiedLayer());

		List<String> messages = new ArrayList<>();
		// Deleting the ent copy asks for confirmation; once it is gone, the lower layer's
		// definition with its own label shows again.
		answering(() -> key(find("Enums", "Region"), SWT.DEL), dialog -> ok(dialog, messages));
		assertFalse(xml.exists());
		assertFalse(java.exists());
		assertEquals("iny", LoadXmlCore.gotServices.getEntity("10300001").getModifiedLayer());
		select(find("Enums", "Region"));
		assertEquals("区域", property(view, "Label"));
	}

	@Test
	void createsSavesAndDeletesAnEntityRefusesDeletesOpensWindowsSyncsAndQuotes() throws Exception {
		// new (Ctrl+N on the group), saved to the current layer (Ctrl+S), deleted (Ctrl+Del, confirmed)
		key(find("Tables"), 'n');
		TreeItem added = find("Tables", "NewTable");
		assertNotNull(added, texts(find("Tables")).toString());
		// The id is read from the item's data so the model lookup can still be checked after the
		// item is gone.
		String id = (String) added.getData("elementEntityId");
		assertEquals(red(), added.getForeground());
		key(added, 's');
		File xml = new File(layers, "ent/datadictionary/tables/NewTable.xml");
		assertTrue(xml.exists(), opInfo());
		assertFalse(red().equals(added.getForeground()));
		List<String> messages = new ArrayList<>();
		answering(() -> key(added, SWT.DEL), dialog -> ok(dialog, messages));
		assertFalse(xml.exists());
		assertNull(find("Tables", "NewTable"));
		assertNull(LoadXmlCore.gotServices.getEntity(id));

		// refused by the node rules (a data source created in obj) and by the layer (a form of obj)
		TreeItem form = find("Forms", "Customer");
		expand(form);
		// This delete is refused without a dialog and reports through the operation label; the
		// form delete below is refused through a message box whose last label holds the reason.
		key(find("Forms", "Customer", "DataSources", "Customer"), SWT.DEL);
		assertEquals("该节点为下层创建,不允许删除", opInfo());
		messages.clear();
		answering(() -> key(form, SWT.DEL), dialog -> ok(dialog, messages));
		assertEquals("当前编辑层为ent，Customer节点为obj层节点，无法删除", messages.get(messages.size() - 1), messages.toString());
		assertTrue(new File(layers, "obj/forms/Customer.xml").exists());

		// the dimension (the Component DataType) in a new window, from 修改DIM
		DoMerge.modifyDim();
		assertEquals("ContactInfo", FormDataSyn.treeUis.get(1).getTree().getShell().getText());
		FormDataSyn.treeUis.get(1).getTree().getShell().close();

		// a new window (Ctrl+W)
		key(find("Tables", "Customer"), 'w');
		// Ctrl+W adds a TreeUi, and closing its shell removes it again, so the count goes from 2
		// back to 1.
		assertEquals(2, FormDataSyn.treeUis.size());
		Shell window = FormDataSyn.treeUis.get(1).getTree().getShell();
		assertEquals("Customer", window.getText());
		window.close();
		assertEquals(1, FormDataSyn.treeUis.size());

		// sync (Ctrl+Y) of the Classes group and of a class regenerates the Java
		File java = new File(src, "dravedor/erp/layers/ent/classes/base/BaseCustomerService.java");
		byte[] javaBefore = Files.readAllBytes(java.toPath());
		try {
			// The Java file is deleted before each sync, so its presence afterwards shows the sync
			// regenerated it.
			java.delete();
			key(find("Classes"), 'y');
			assertEquals("同步完成：Classes", opInfo());
			assertTrue(read(java).contains("/** 客户服务 */"));
			java.delete();
			key(find("Classes", "CustomerService"), 'y');
			assertEquals("同步成功：CustomerService", opInfo());
			assertTrue(java.exists());
		} finally {
			Files.write(java.toPath(), javaBefore);
		}

		// the references (Ctrl+Q): the form's data source and fields refer to the table
		key(find("Tables", "Customer"), 'q');
		// The references window is the last shell recorded in GOTMessageDialog.shells.
		Shell refs = GOTMessageDialog.shells.get(GOTMessageDialog.shells.size() - 1);
		assertEquals("Table：Customer", refs.getText());
		List<String> refTexts = texts(widget(refs, Tree.class).getItem(0));
		assertTrue(refTexts.contains("FormDataSource  Customer.Customer.Table"), refTexts.toString());
		refs.close();
	}

	@Test
	void aFormEventOfTheMethodWindowTakesTheFrameworkTypesAndCompiles() throws Exception {
		// the method window (Ctrl+M on a Form, a Table or a Class) needs the workbench's preferences: here its calls
		File saved = SampleInstallation.saveLayerSources();
		try {
			// An empty node name overrides a form-level method; a node name is appended to the
			// method name, so Code gives modifiedField_Code.
			override("40200001-Form-0", "lookup_", "");
			override("40200001-Form-0", "mainForm_", "");
			override("40200001-FormDataSource-20001", "modifiedField_", "Code");
			String form = read(new File(src, "dravedor/erp/layers/ent/forms/Customer/Form_Customer.java"));
			assertTrue(form.contains("public void lookup_(CommandArg arg0, String arg1, QueryTable arg2, FormDataSourceGroupResult arg3) {"), form);
			assertTrue(form.contains("public void mainForm_(CommandArg arg0, OpenMainFormArg arg1) {"), form);
			assertTrue(read(new File(src, "dravedor/erp/layers/ent/forms/Customer/datasource/Form_Customer_DataSource_Customer.java"))
					.contains("public void modifiedField_Code(CommandArg arg0, Object arg1, Object arg2, DravedorRecord arg3, DravedorRecord arg4, CommandResult arg5) {"));
			// The compile check comes after all three overrides, so it covers the generated
			// methods together.
			assertFalse(JDTHandler.getServer().isLayerProjectHasCompileError());
		} finally {
			SampleInstallation.restoreLayerSources(saved);
			FileUtils.deleteDirectory(saved);
		}
	}

	@Test
	void thePropertyTablesMenuShowsXmlHelpExtendsAndModifiesExtends() {
		TreeItem form = find("Forms", "Customer");
		expand(form);
		select(find("Forms", "Customer", "Design", "Main", "Customer_Code"));
		// The shown XML is the Extends property, with refentityid and refinnerid naming what the
		// item extends.
		assertTrue(tableMenu("Extends", "显示XML").contains("<Property refentityid=\"30200001\" refinnerid=\"20001\">\n  <Name>Extends</Name>"));
		assertEquals("中文标签，显示在树节点右侧和界面上", tableMenu("Label", "帮助"));
		tableMenu("Extends", "进入继承");
		Shell trace = GOTMessageDialog.shells.get(GOTMessageDialog.shells.size() - 1);
		assertEquals("FormItem：Customer.Customer_Code", trace.getText());
		assertEquals(Arrays.asList("TableField  Customer.Code"), texts(widget(trace, Tree.class).getItem(0)));
		trace.close();

		// The dialog shows the inner id 20001 in a text field; changing it to 20002 rewrites the
		// refinnerid of form item 20009's Extends property.
		answering(() -> tableMenu("Extends", "修改继承"), dialog -> {
			widget(dialog, Text.class, t -> "20001".equals(t.getText())).setText("20002");
			press(dialog, "确定");
		});
		Element extendsProperty = (Element) GotXmlDto.getInstance().getEntity("40200001").selectSingleNode("//FormItem[@id='20009']/Properties/Property[Name='Extends']");
		assertEquals("20002", extendsProperty.attributeValue("refinnerid"));
		assertEquals(red(), form.getForeground());
		// with no row selected the menu's entries open nothing
		for (String label : Arrays.asList("显示XML", "进入继承", "修改继承", "帮助")) {
			assertNull(tableMenu(null, label));
		}
		key(form, 'r');
	}

	@Test
	void dropsATableOnFormsChangesItsDataSourceDropsAFieldOnGroupByReordersDropsTablesOnTheDataSourceAndOrdersMenus() throws Exception {
		// Dropping a table on Forms makes a new form named after it with a suffix, Customer1,
		// because Customer exists already.
		drop(find("Forms"), find("Tables", "Customer"));
		TreeItem form = find("Forms", "Customer1");
		assertNotNull(form, texts(find("Forms")).toString());
		String formId = (String) form.getData("elementEntityId");
		assertEquals(red(), form.getForeground());
		expand(form);
		TreeItem dataSource = find("Forms", "Customer1", "DataSources", "Customer");
		select(dataSource);
		assertEquals("Customer", property(view, "Table"));
		expand(dataSource);
		assertEquals(Arrays.asList("Code", "Name", "Type", "Blocked", "CreditLimit", "Phone"), texts(child(dataSource, "Fields")));

		// text that is only a part of a choice is no choice: the value stays
		editCombo("Table", "demo.crm.Vis", false);
		assertEquals("Customer", property(view, "Table"));
		assertEquals("值未改变", opInfo());
		// the data source's Table: its fields are rebuilt
		editCombo("Table", "demo.crm.Visit", true);
		// Changing the Table rebuilds the data source's items, so the item is looked up again
		// rather than reused.
		dataSource = find("Forms", "Customer1", "DataSources").getItem(0);
		select(dataSource);
		assertEquals("demo.crm.Visit", property(view, "Table"));
		List<String> fields = texts(child(dataSource, "Fields"));
		assertTrue(fields.containsAll(Arrays.asList("Customer", "VisitType", "VisitDate")), fields.toString());

		// a field on the group-by of an aggregate data source becomes its item
		editCombo("DataSourceType", "Aggregate", true);
		TreeItem groupBy = child(dataSource, "GroupBy");
		drop(groupBy, child(child(dataSource, "Fields"), "VisitType"));
		groupBy = child(find("Forms", "Customer1", "DataSources").getItem(0), "GroupBy");
		expand(groupBy);
		assertEquals(Arrays.asList(dataSource.getText() + ".VisitType"), texts(groupBy));

		// a field dropped on a sibling moves before it, in the tree and in the model, and stays after a rebuild
		TreeItem fieldsItem = child(find("Forms", "Customer1", "DataSources").getItem(0), "Fields");
		drop(child(fieldsItem, "Customer"), child(fieldsItem, "VisitDate"));
		List<String> reordered = new ArrayList<>(fields);
		reordered.remove("VisitDate");
		reordered.add(0, "VisitDate");
		assertEquals(reordered, texts(fieldsItem));
		// restore rebuilds the form's tree from the model, so the order must have been stored and
		// not only shown.
		FormDataSyn.restore(formId);
		assertEquals(reordered, texts(child(find("Forms", "Customer1", "DataSources").getItem(0), "Fields")));
		assertEquals(reordered, ((List<?>) GotXmlDto.getInstance().getEntity(formId).selectNodes("//FormDataSourceField/@name")).stream()
				.map(a -> ((org.dom4j.Attribute) a).getValue()).collect(Collectors.toList()));

		// a table dropped on a data source makes one before it, named after the table and unique among the data sources
		drop(find("Forms", "Customer1", "DataSources").getItem(0), find("Tables", "Visit"));
		drop(find("Forms", "Customer1", "DataSources").getItem(0), find("Tables", "Visit"));
		assertEquals(Arrays.asList("Visit1", "Visit", "Customer"), texts(find("Forms", "Customer1", "DataSources")));

		// a main menu dropped on another moves before it, and the current layer's MainMenu.xml keeps the order for the next load
		try {
			// The finally block deletes ent's MainMenu.xml so that the next load sees the original
			// order.
			drop(find("Menus", "Crm"), find("Menus", "Sales"));
			assertEquals(Arrays.asList("Sales", "Crm"), texts(find("Menus")));
			assertEquals(Arrays.asList("60200001", "demo.crm.60500001"), GotXmlDto.getInstance().getServiceEntitys(EntityType.Menu, true)
					.stream().map(GOTEntity::getId).collect(Collectors.toList()));
		} finally {
			new File(layers, "ent/MainMenu.xml").delete();
		}

		// Ctrl+R discards the unsaved form, so it leaves both the tree and the unsaved map.
		key(find("Forms", "Customer1"), 'r');
		assertNull(find("Forms", "Customer1"));
		assertFalse(GotXmlDto.getInstance().ifInUnsaveMap(formId));
	}

	// drags the sources (selected in the main tree) over the first source, then over the target, and drops them there
	private static void drop(TreeItem target, TreeItem... sources) throws Exception {
		// DragStart runs with the sources as the tree's selection; its doit must stay true, or the
		// drag was refused.
		tree.setSelection(sources);
		Event start = dndEvent(treeUi.dragSource, null);
		treeUi.dragSource.notifyListeners(DND.DragStart, start);
		assertTrue(start.doit, "拖动被拒绝");
		// A DragOver on the first source comes before the one on the target, as in a drag that
		// starts over the dragged item.
		treeUi.dropTarget.notifyListeners(DND.DragOver, dndEvent(treeUi.dropTarget, sources[0]));
		treeUi.dropTarget.notifyListeners(DND.DragOver, dndEvent(treeUi.dropTarget, target));
		treeUi.dropTarget.notifyListeners(DND.Drop, dndEvent(treeUi.dropTarget, target));
		// Pending events are run so the drop's effects are visible to the caller.
		flush();
	}

	private static Event dndEvent(Widget widget, TreeItem item) throws Exception {
		// DNDEvent is not public in SWT, yet the drag and drop listeners cast events to it, so it
		// is built through reflection.
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = widget;
		event.item = item;
		event.doit = true;
		// Display coordinates inside the tree, 10 pixels from its left and halfway down its client
		// area: a tree at display (100, 200) with a client area 400 high gives (110, 400).
		event.x = tree.toDisplay(0, 0).x + 10;
		event.y = tree.toDisplay(0, 0).y + tree.getClientArea().height / 2;
		return event;
	}

	// double-click on the value of the row name, the combo's text set (one of its choices or not) and Enter
	private static void editCombo(String name, String value, boolean choice) {
		edit(name, null);
		Combo combo = widget(view.table, Combo.class);
		// Whether the text is one of the combo's items is checked first, so each call states which
		// case it tests.
		assertEquals(choice, Arrays.asList(combo.getItems()).contains(value), Arrays.asList(combo.getItems()).toString());
		combo.setText(value);
		Event enter = new Event();
		// Enter arrives as KeyUp with keyCode CR and commits the combo's text.
		enter.keyCode = SWT.CR;
		combo.notifyListeners(SWT.KeyUp, enter);
		flush();
	}

	// the property table's menu item on the row name (null: no row); the text of the window it opens, if any
	private static String tableMenu(String name, String label) {
		if (name == null) {
			view.table.deselectAll();
		} else {
			view.table.setSelection(row(view, name));
		}
		Event down = new Event();
		// Button 3 on MouseDown acts as a right click; the menu's items are then chosen by their
		// text.
		down.button = 3;
		view.table.notifyListeners(SWT.MouseDown, down);
		// The count of recorded shells before the click is the index a newly opened window will
		// take.
		int open = GOTMessageDialog.shells.size();
		for (MenuItem item : view.table.getMenu().getItems()) {
			if (label.equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		flush();
		if (GOTMessageDialog.shells.size() == open) {
			return null;
		}
		Shell shown = GOTMessageDialog.shells.get(open);
		Text text = widget(shown, Text.class);
		String shownText = text == null ? null : text.getText();
		// Only a window with a text field is closed here; others, such as the extends trace, stay
		// open for the caller to check and close.
		if (text != null) {
			shown.close();
		}
		return shownText;
	}

	// the method window's override: the parameter types from its list of methods
	private static void override(String classId, String method, String nodeName) throws Exception {
		// get() throws if the method is not overridable, which fails the test.
		String types = CodeOperateHandler.getMethodsCanbeOverride(classId).stream().filter(m -> method.equals(m.get("methodName")))
				.findFirst().get().get("parameterTypes");
		assertTrue(CodeOperateHandler.overrideMethod(classId, method, nodeName, types, ""));
	}

	private static String read(File file) throws Exception {
		// UTF-8 so that the Chinese labels in the files compare correctly.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	// ---- helpers ----

	private static org.eclipse.swt.graphics.Color red() {
		return display.getSystemColor(SWT.COLOR_RED);
	}

	// a shortcut Ctrl+<c> on the tree with item selected
	private static void key(TreeItem item, int c) {
		tree.setSelection(item);
		Event event = new Event();
		event.stateMask = SWT.CTRL;
		// The letter goes in keyCode with CTRL in stateMask; DEL is sent the same way, as
		// Ctrl+Del.
		event.keyCode = c;
		tree.notifyListeners(SWT.KeyDown, event);
		flush();
	}

	// double-click on the value of the property table's row name; with a value, the text editor gets it and loses focus
	private static void edit(String name, String value) {
		Table table = view.table;
		TableItem row = row(view, name);
		table.setSelection(row);
		Rectangle cell = row.getBounds(1);
		Event event = new Event();
		// The double-click lands 2 pixels inside the value column, column 1: a cell at (120, 40)
		// is hit at (122, 42).
		event.x = cell.x + 2;
		event.y = cell.y + 2;
		event.button = 1;
		table.notifyListeners(SWT.MouseDoubleClick, event);
		if (value != null) {
			Text text = widget(table, Text.class);
			text.setText(value);
			// FocusOut commits the editor's text.
			text.notifyListeners(SWT.FocusOut, new Event());
			flush();
		}
	}

	// runs action, answering the modal dialogs it opens
	private static void answering(Runnable action, Consumer<Shell> answer) {
		List<Shell> before = Arrays.asList(display.getShells());
		// One-element arrays let the lambda read the flag and schedule itself.
		boolean[] done = new boolean[1];
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (done[0]) {
				return;
			}
			for (Shell open : display.getShells()) {
				// A shell is answered once: it must have opened after the call began, be visible
				// and be unmarked; the mark also keeps closeUnansweredMessages off it.
				if (!before.contains(open) && open.isVisible() && open.getData("answered") == null) {
					open.setData("answered", true);
					answer.accept(open);
				}
			}
			// Polls again every 100 ms while action.run() spins the dialog's event loop.
			display.timerExec(100, () -> display.asyncExec(poll[0]));
		};
		display.timerExec(100, () -> display.asyncExec(poll[0]));
		action.run();
		// Setting done ends the polling at its next pass.
		done[0] = true;
		flush();
	}

	private static void press(Shell dialog, String text) {
		// Mnemonic ampersands are removed before comparing, so "&OK" matches "OK".
		widget(dialog, Button.class, b -> text.equals(b.getText().replace("&", ""))).notifyListeners(SWT.Selection, new Event());
	}

	// the texts of a dialog's labels, then its OK pressed
	private static void ok(Shell dialog, List<String> messages) {
		for (Control control : dialog.getChildren()) {
			// Empty labels are skipped, so only message texts are collected.
			if (control instanceof Label && !((Label) control).getText().isEmpty()) {
				messages.add(((Label) control).getText());
			}
		}
		press(dialog, IDialogConstants.OK_LABEL.replace("&", ""));
	}

	private static String opInfo() {
		try {
			// op_label is private, so it is read by reflection; any reflection failure becomes an
			// IllegalStateException.
			Field field = ConfigComposite.class.getDeclaredField("op_label");
			field.setAccessible(true);
			return ((Label) field.get(view)).getText();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
