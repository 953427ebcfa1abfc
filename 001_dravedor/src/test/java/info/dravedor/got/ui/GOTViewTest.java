/*
 * Drives the GOT configuration view inside a plain SWT Shell and checks what it shows for the
 * sample installation. One view is opened before all tests, and its main tree comes from the first
 * bean in the static FormDataSyn.treeUis list, so every test works on the same widgets and must
 * undo what it switches on, such as the label mode. Searches send Ctrl+F to the tree and answer
 * the dialogs from display timers. A second TreeUiBean window checks that an edit reaches both
 * trees.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static info.dravedor.got.ui.ViewTestSupport.expand;
import static info.dravedor.got.ui.ViewTestSupport.find;
import static info.dravedor.got.ui.ViewTestSupport.openView;
import static info.dravedor.got.ui.ViewTestSupport.property;
import static info.dravedor.got.ui.ViewTestSupport.row;
import static info.dravedor.got.ui.ViewTestSupport.select;
import static info.dravedor.got.ui.ViewTestSupport.texts;
import static info.dravedor.got.ui.ViewTestSupport.viewShell;

import java.util.Arrays;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;

/**
 * The GOT view's content on a Shell, on the sample installation: the tree groups and entities, lazy expand
 * and the property table, Ctrl+F search, a second window kept in step.
 */
class GOTViewTest {

	private static Display display;
	private static Shell shell;
	private static ConfigComposite view;
	private static Tree tree;
	/** title of the last message box the search showed */
	private static String message;

	/**
	 * Runs once for the class, so all tests share one loaded tree; openView returns only after the
	 * view has added its tree bean to treeUis, which is why get(0) finds an entry.
	 */
	@BeforeAll
	static void openTheView() {
		shell = viewShell();
		display = shell.getDisplay();
		view = openView(shell);
		tree = FormDataSyn.treeUis.get(0).getTree();
	}

	/**
	 * treeUis is static and outlives the shell, so it is cleared here; otherwise another test
	 * class would start from this disposed tree.
	 */
	@AfterAll
	static void close() {
		shell.dispose();
		FormDataSyn.treeUis.clear();
	}

	@Test
	void loadsTheTreeGroupsAndEntitiesOfTheInstallation() {
		TreeItem got = tree.getItem(0);
		assertEquals(Arrays.asList("DataDictionary", "Menus", "MenuItems", "Forms", "Reports", "Classes"), texts(got));
		assertEquals(Arrays.asList("Enums", "DataTypes", "Tables"), texts(got.getItem(0)));
		assertTrue(texts(find("Enums")).containsAll(Arrays.asList("CustomerType", "Priority", "VisitType")), texts(find("Enums")).toString());
		assertTrue(texts(find("DataTypes")).containsAll(Arrays.asList("Amount", "CustomerCode", "Phone")));
		assertTrue(texts(find("Tables")).containsAll(Arrays.asList("Customer", "SmsLog", "Visit")));
		assertTrue(texts(find("Menus")).containsAll(Arrays.asList("Crm", "Sales")));
		assertTrue(texts(find("Forms")).containsAll(Arrays.asList("Customer", "Visit")));
		assertTrue(texts(find("Reports")).contains("CustomerList"));
		assertTrue(texts(find("Classes")).contains("CustomerService"));
		// The first child of the static progress bar composite is read as its label, which reads
		// 加载完成 once loading has ended.
		assertEquals("加载完成", ((Label) ConfigComposite.progressBar.getChildren()[0]).getText());
		assertSame(tree, FormDataSyn.treeUis.get(0).getTree());
	}

	@Test
	void expandsAnEntityOnDemandAndShowsTheSelectedNodesProperties() {
		TreeItem customer = find("Tables", "Customer");
		// Before expansion an entity has a single placeholder child, and expand fires the tree's
		// Expand event, which replaces it with the entity's groups.
		assertEquals(Arrays.asList("loading..."), texts(customer));
		expand(customer);
		assertEquals(Arrays.asList("Fields", "Indexes", "FieldGroups", "Relations"), texts(customer));
		select(find("Tables", "Customer", "Fields", "Code"));
		assertEquals("编码", property(view, "Label"));
		assertEquals("CustomerCode", property(view, "Extends"));
		assertEquals("20", property(view, "StringSize"));

		// The button's Selection listener copies its state into the static GOTUtil.button_label;
		// it is switched back off so the next tests see plain names.
		view.button_label.setSelection(true);
		view.button_label.notifyListeners(SWT.Selection, new Event());
		assertTrue(GOTUtil.button_label);
		view.button_label.setSelection(false);
		view.button_label.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void showsLabelsInheritedValuesAndCommonProperties() {
		// Label mode stays on for the whole test and is turned off in finally, because the flag is
		// static and shared with the other tests.
		view.button_label.setSelection(true);
		view.button_label.notifyListeners(SWT.Selection, new Event());
		try {
			assertEquals("【客户】", find("Tables", "Customer").getData("label"));
			TreeItem form = find("Forms", "Customer");
			expand(form);
			TreeItem main = find("Forms", "Customer", "Design", "Main");
			assertEquals("【编码】", main.getItem(0).getData("label"));
			select(main.getItem(0));
			assertEquals("【编码】", property(view, "Label"));
			assertEquals(Boolean.TRUE, row(view, "Label").getData("ifExtend"));

			// With two items selected, Label shows empty, DataSource keeps its shared value and
			// Extends has no row at all.
			select(main.getItem(0), main.getItem(1));
			assertEquals("", property(view, "Label"));
			assertEquals("Customer", property(view, "DataSource"));
			assertNull(row(view, "Extends"));

			tree.setSelection(tree.getItem(0));
			assertNull(search("客户类型"));
			assertEquals("CustomerType", tree.getSelection()[0].getText());
		} finally {
			view.button_label.setSelection(false);
			view.button_label.notifyListeners(SWT.Selection, new Event());
		}
	}

	@Test
	void findsANodeByIdByPathAndSaysWhenNothingMatches() {
		// Each search starts from the root item, so its result does not depend on the previous
		// selection.
		tree.setSelection(tree.getItem(0));
		assertNull(search("10200001"));
		assertEquals("CustomerType", tree.getSelection()[0].getText());
		assertEquals("GOT > DataDictionary > Enums > CustomerType", view.text_Label_title.getText());
		assertEquals("客户类型", property(view, "Label"));

		tree.setSelection(tree.getItem(0));
		assertNull(search("10200001.20002"));
		assertEquals("Company", tree.getSelection()[0].getText());
		assertEquals("CustomerType", tree.getSelection()[0].getParentItem().getText());

		// an inner id in the selected entity, still collapsed
		tree.setSelection(find("Enums", "Priority"));
		assertNull(search("70002"));
		assertEquals("High", tree.getSelection()[0].getText());

		// An id that matches nothing shows a box titled 提示, whose title search returns.
		assertEquals("提示", search("99999999"));
	}

	@Test
	void keepsANewWindowInStepWithTheMainTree() {
		TreeItem form = find("Forms", "Customer");
		expand(form);
		// Opens a second tree window on the expanded form; its bean joins treeUis, and the last
		// assertion checks that closing the window leaves one entry.
		TreeUiBean window = new TreeUiBean(form, false);
		try {
			assertEquals("Customer_Code", FormDataSyn.getTreeItemById("20009", window.treeUip).getText());
			// an edit as the property table stores it
			Element entity = GotXmlDto.getInstance().getEntity("40200001");
			((Element) entity.selectSingleNode("//FormItem[@id='20009']")).addAttribute("name", "Number");
			GotXmlDto.getInstance().updateEntityElement(entity);
			TreeItem item = find("Forms", "Customer", "Design", "Main", "Customer_Code");
			// The rename is made only in the XML, so restore rebuilds the item and setUnSave marks
			// it; both trees must then show the new name in red.
			FormDataSyn.restore(item, null);
			FormDataSyn.setUnSave(item);

			assertEquals("Number", item.getText());
			assertEquals("Number", FormDataSyn.getTreeItemById("20009", window.treeUip).getText());
			assertEquals(display.getSystemColor(SWT.COLOR_RED), form.getForeground());
			assertEquals(display.getSystemColor(SWT.COLOR_RED), window.tree.getItem(0).getForeground());
		} finally {
			// Closes the second window and returns the form to its saved state, so other tests see
			// the original name and colour.
			window.tree.getShell().close();
			GotXmlDto.getInstance().saveEntity("40200001");
			FormDataSyn.restore("40200001");
			FormDataSyn.setSaved(form);
		}
		assertEquals(1, FormDataSyn.treeUis.size());
	}

	// Ctrl+F on the tree, answering the search dialog with text; the title of the message box shown, if any
	private static String search(String text) {
		message = null;
		// Closes every visible shell titled 提示 and records its title; queued through asyncExec so
		// it runs from whichever event loop is active.
		Runnable closeMessage = () -> display.asyncExec(() -> {
			for (Shell open : display.getShells()) {
				if (open.isVisible() && "提示".equals(open.getText())) {
					message = open.getText();
					open.close();
				}
			}
		});
		// Scheduled before the key event: if the Ctrl+F handler runs its own loop for the dialog,
		// this timer fires inside that loop, fills every Text of the newest GOTMessageDialog shell
		// and presses 确定.
		display.timerExec(100, () -> display.asyncExec(() -> {
			Shell dialog = GOTMessageDialog.shells.get(GOTMessageDialog.shells.size() - 1);
			for (Control control : dialog.getChildren()) {
				if (control instanceof Text) {
					((Text) control).setText(text);
				}
			}
			for (Control control : dialog.getChildren()) {
				if (control instanceof Button && "确定".equals(((Button) control).getText())) {
					// Armed before the click, so a message box opened by the OK handler is closed
					// 300 ms later from within that box's loop.
					display.timerExec(300, closeMessage);
					control.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}));
		Event ctrlF = new Event();
		ctrlF.stateMask = SWT.CTRL;
		ctrlF.keyCode = 'f';
		tree.notifyListeners(SWT.KeyDown, ctrlF);
		// A negative delay cancels the closer if it is still pending, which happens when the
		// search opened no message box.
		display.timerExec(-1, closeMessage);
		return message;
	}
}
