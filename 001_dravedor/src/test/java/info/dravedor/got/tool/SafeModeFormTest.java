/*
 * Damages the sample installation's database and adds a form with broken references, then opens
 * the safe-mode error list. It walks the error tree and opens entities by double-click, syncs
 * property values and the database schema, and drops the extra table. A second check must then
 * show no database errors. The finally block removes the copied form, disposes the view, reloads
 * the model and drops the tables the test touched.
 */
package info.dravedor.got.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.DatabaseService;
import dravedor.gdt.designer.SampleInstallation;
import info.dravedor.got.database.Database;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.ViewTestSupport;
import info.dravedor.got.util.GOTMessageDialog;

/**
 * 安全模式的错误列表，在样例安装和它的PostgreSQL数据库上。错误列表和消息框各有自己的事件循环，
 * 所以测试的步骤在另一个线程中经syncExec/asyncExec操作界面，测试线程只处理事件。
 */
class SafeModeFormTest {

	/**
	 * Source copy of the broken form in the test resources; it is copied into the iny forms folder
	 * of the installation and deleted there afterwards.
	 */
	private static final Path BROKEN = Paths.get("src/test/resources/broken-references/iny/forms/BrokenRefs.xml");

	/**
	 * One service serves setup, the table check after the sync, and cleanup; each Database taken
	 * from it is closed after use.
	 */
	private final DatabaseService service = new DatabaseService();
	private Display display;
	private Shell main;

	@Test
	void opensOnASafeModeLoadWithTheLoadAndDatabaseErrorsAndMendsThem() throws Throwable {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		DesignerServer.db_ignoreRegexs = new String[0];
		Path broken = SampleInstallation.basePath().toPath().resolve("Project/Server/DravedorERP/WEB-INF/layers/iny/forms/BrokenRefs.xml");
		// 数据库：表Visit缺少，Customer的字段Name长度不同，多出表Extra
		service.syncTables(service.getDatadictionary().getTables().keySet());
		service.cleanSplithTable();
		Database database = service.getDatabase();
		database.execute("drop table \"demo_crm$Visit\"");
		database.execute("alter table \"Customer\" alter column \"Name\" type varchar(30)");
		database.execute("create table \"Extra\" (a integer)");
		database.close();
		// The forms folder is created if the layer lacks it. Files.copy without REPLACE_EXISTING
		// throws if the target exists, so a file left by an earlier run stops the test here.
		Files.createDirectories(broken.getParent());
		Files.copy(BROKEN, broken);
		main = ViewTestSupport.viewShell();
		display = main.getDisplay();
		try {
			ConfigComposite view = new ConfigComposite(main, SWT.NONE);
			main.open();
			steps(() -> {
				close(await("提示")); // 进入安全模式
				Shell form = await("错误列表");
				Tree tree = control(form, Tree.class);
				Table table = control(form, Table.class);
				// Entries starting with the schema prefix are filtered out, so only the reference
				// and database groups and their counts in 【】 are compared.
				assertEquals("[节点关联错误【3】, 数据库结构错误【3】]",
						ui(() -> texts(tree.getItems()).stream().filter(t -> !t.startsWith("节点Schema")).collect(Collectors.toList())).toString());
				assertEquals("[Forms]", ui(() -> texts(tree.getItem(0).getItems())).toString());
				// The broken form appears twice under Forms: the first entry holds its reference
				// errors, the second its duplicate ids.
				assertEquals("[BrokenRefs, BrokenRefs]", ui(() -> texts(tree.getItem(0).getItem(0).getItems())).toString());
				TreeItem entity = ui(() -> tree.getItem(0).getItem(0).getItem(0));
				// 重复节点：id和这些节点；双击在新窗口中打开实体并选中该节点
				select(ui(() -> tree.getItem(0).getItem(0).getItem(1)));
				assertEquals("[30003 id重复：FormItem Gone、FormItem Again]",
						ui(() -> Arrays.stream(table.getItems()).map(row -> row.getText(0) + " " + row.getText(1)).collect(Collectors.toList())).toString());
				ui(() -> table.setSelection(0));
				ui(() -> table.notifyListeners(SWT.MouseDoubleClick, new Event()));
				// The double-click opens an entity window as the second entry of treeUis, with the
				// duplicated node 30003 selected. It is closed so that the next double-click again
				// opens one at the same index.
				assertEquals("30003", ui(() -> FormDataSyn.treeUis.get(1).getTree().getSelection()[0].getData("elementId")));
				ui(() -> FormDataSyn.treeUis.get(1).getTree().getShell().close());
				// One entry per damaged table: the extra table, the table whose column changed,
				// and the dropped one.
				assertEquals("[Extra, Customer, demo_crm$Visit]", ui(() -> texts(tree.getItem(2).getItems())).toString());
				// 节点Schema错误：BrokenRefs不以审计属性结尾
				TreeItem schemaForms = ui(() -> tree.getItem(1).getItem(3));
				select(schemaForms);
				assertTrue(ui(() -> Arrays.stream(table.getItems()).map(row -> row.getText(0) + " " + row.getText(1)).collect(Collectors.toList()))
						.contains("BrokenRefs Form【BrokenRefs】DTB错误:期望ModifiedBy非Title"));

				select(entity);
				assertEquals("[属性的值与引用节点不一致：30200001/20001, 引用实体的内部节点不存在：30200001/29999]",
						ui(() -> Arrays.stream(table.getItems()).map(row -> row.getText()).collect(Collectors.toList())).toString());
				// 双击：在新窗口中打开实体；双击错误行时选中出错的节点
				ui(() -> tree.notifyListeners(SWT.MouseDoubleClick, new Event()));
				assertEquals("BrokenRefs", ui(() -> FormDataSyn.treeUis.get(1).getTree().getItem(0).getText()));
				ui(() -> FormDataSyn.treeUis.get(1).getTree().getShell().close());
				ui(() -> table.setSelection(0));
				ui(() -> table.notifyListeners(SWT.MouseDoubleClick, new Event()));
				assertEquals("30002", ui(() -> FormDataSyn.treeUis.get(1).getTree().getSelection()[0].getData("elementId")));
				ui(() -> FormDataSyn.treeUis.get(1).getTree().getShell().close());

				// 同步属性值：值改为引用节点的名称；引用的节点不存在的列在结果中
				click(form, "同步属性值");
				Shell result = await("同步结果");
				assertTrue(ui(() -> control(result, Text.class).getText()).contains("30003"));
				close(result);
				// After the sync, node 30002 of entity 40300009 holds Code, taken from the
				// referenced node.
				assertEquals("Code", ui(() -> GotXmlDto.getInstance().getEntityById("40300009").getChildNode("30002").getProperty("Field").getValue()));

				// 数据库同步（Ctrl+A选中全部数据库节点；原生的确认框在Xvfb下答不了，直接执行“是”的操作）
				Event ctrlA = new Event();
				// A KeyUp carrying Ctrl and 'a' makes the tree select every database node, which
				// is what enables the sync button.
				ctrlA.stateMask = SWT.CTRL;
				ctrlA.keyCode = 'a';
				ui(() -> tree.notifyListeners(SWT.KeyUp, ctrlA));
				assertTrue(ui(() -> button(form, "数据库同步").isEnabled()));
				SafeModeForm safeModeForm = (SafeModeForm) outer(button(form, "数据库同步"));
				// Queued with asyncExec because doSyncNodes opens a prompt with its own loop;
				// syncExec would block this worker until the prompt closed, so await could never
				// find it.
				display.asyncExec(safeModeForm::doSyncNodes);
				close(await("提示")); // 同步成功
				// Only Extra is left. Its table id is null because GOT has no such table.
				assertEquals("[null Extra GOT中不存在该表]", rows(service.validateTables()).toString());

				click(form, "清除多余表");
				Shell cleaned = await("清理多余表");
				// The cleanup reports one table removed, Extra.
				assertEquals("清理多余表：1个\n\nExtra", ui(() -> control(cleaned, Text.class).getText()));
				close(cleaned);
				close(form);

				// 再查一次
				display.asyncExec(() -> click(view, "错误列表"));
				Shell again = await("错误列表");
				assertEquals("数据库结构错误【0】", ui(() -> control(again, Tree.class).getItem(2).getText()));
				close(again);
			});
		} finally {
			// The copied form is deleted before LoadXmlCore.load, so the reload reads the
			// installation without it.
			Files.deleteIfExists(broken);
			main.dispose();
			FormDataSyn.treeUis.clear();
			GOTMessageDialog.colse();
			LoadXmlCore.load();
			database = service.getDatabase();
			for (String name : new String[] { "Customer", "demo_crm$Visit", "demo_crm_sms$SmsLog", "Extra" }) {
				// "if exists" covers tables already gone, such as Extra after the cleanup step;
				// names are quoted because of characters such as $.
				database.execute("drop table if exists " + Database.quote(name));
			}
			database.close();
		}
	}

	private interface Steps {
		void run() throws Exception;
	}

	/** 在另一个线程中执行steps，同时处理事件；最后关闭留下的窗口，让各个事件循环结束 */
	private void steps(Steps steps) throws Throwable {
		// Carries any Throwable from the worker, including AssertionError, back to the test thread
		// to be rethrown.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				steps.run();
			} catch (Throwable e) {
				failure.set(e);
			} finally {
				// Every shell except main is closed, so a list or prompt left open by a failed
				// step ends its nested loop and the loop below can see the thread finish.
				display.asyncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (shell != main) {
							shell.close();
						}
					}
				});
			}
		});
		thread.start();
		// The test thread keeps dispatching events while the worker lives; sleep waits for the
		// next event when none is queued.
		while (thread.isAlive()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		ViewTestSupport.flush();
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	private <T> T ui(Supplier<T> supplier) {
		AtomicReference<T> result = new AtomicReference<>();
		// syncExec runs the supplier on the UI thread and waits for it, so widgets are only
		// touched on that thread and the value returns through the reference.
		display.syncExec(() -> result.set(supplier.get()));
		return result.get();
	}

	private void ui(Runnable runnable) {
		display.syncExec(runnable);
	}

	/** 等标题为title的窗口打开 */
	private Shell await(String title) throws InterruptedException {
		// 600 polls 100 ms apart allow about 60 seconds before the AssertionError.
		for (int i = 0; i < 600; i++) {
			// reduce keeps the last visible match, so with several shells of the same title the
			// one latest in getShells order is returned.
			Shell shell = ui(() -> Arrays.stream(display.getShells()).filter(s -> s.isVisible() && title.equals(s.getText()))
					.reduce((a, b) -> b).orElse(null));
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("没有打开：" + title);
	}

	private void close(Shell shell) {
		ui(() -> shell.close());
	}

	private void select(TreeItem item) {
		ui(() -> ViewTestSupport.select(item));
	}

	private void click(Composite parent, String text) {
		ui(() -> ViewTestSupport.click(parent, text));
	}

	private Button button(Composite parent, String text) {
		return ui(() -> ViewTestSupport.button(parent, text));
	}

	private <T extends Control> T control(Composite parent, Class<T> type) {
		return ui(() -> ViewTestSupport.widget(parent, type));
	}

	/** 按钮的选择监听器所属的对象（匿名类的外部实例） */
	private Object outer(Button button) throws Exception {
		// The first Selection listener is taken to be an anonymous inner class; this$0 is the
		// field through which it refers to its enclosing object, made readable by setAccessible.
		Object listener = ui(() -> ((TypedListener) button.getListeners(SWT.Selection)[0]).getEventListener());
		Field field = listener.getClass().getDeclaredField("this$0");
		field.setAccessible(true);
		return field.get(listener);
	}

	private static List<String> texts(TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).collect(Collectors.toList());
	}

	private static List<String> rows(List<Map<String, Object>> rows) {
		// Each row becomes "tableId tableName description", so a table unknown to GOT shows null
		// as its id.
		return rows.stream().map(r -> r.get("tableId") + " " + r.get("tableName") + " " + r.get("description")).collect(Collectors.toList());
	}
}
