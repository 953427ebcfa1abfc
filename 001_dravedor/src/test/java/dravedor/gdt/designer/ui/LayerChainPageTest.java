/*
 * Exercises the upgrade file window against a market server in this process, with one window
 * shared by all tests. Setup starts the market, gives the login through a preference store, opens
 * the page and waits until the plugin row has loaded. onShell and message answer dialogs by
 * polling the display's shells from timers. answerFileDialog reaches the GTK file chooser through
 * native GTK calls, since it is no SWT shell. Packages to upload are copied into a temporary
 * directory, files, by marketSys, marketSms and dir.
 */
package dravedor.gdt.designer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static info.dravedor.got.ui.ViewTestSupport.button;
import static info.dravedor.got.ui.ViewTestSupport.click;
import static info.dravedor.got.ui.ViewTestSupport.waitFor;
import static info.dravedor.got.ui.ViewTestSupport.widget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.utils.LayerUpgradeHelper;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;
import dravedor.market.MarketServer;

/**
 * 层链升级的“升级文件”窗口（LayerChainPage）在样例安装上，应用市场替身(stubs/market)在本进程：列表与新版本标记、
 * 在线选版本、本地上传、批量上传、重置、版本匹配、确认（下载、引用校验、查看详情）。各对话框在自己的事件循环里由定时任务应答；
 * 文件选择框是GTK的，由GTK调用应答。每个测试从“重置”开始，缓存目录Temp/LayerChainCache最后删除。
 */
class LayerChainPageTest {

	private static HttpServer market;
	/**
	 * The one store returned by the anonymous JavaPlugin for the whole class.
	 */
	private static final PreferenceStore preferences = new PreferenceStore();
	private static Display display;
	private static LayerChainPage page;
	private static File cache;
	private static File files;

	@BeforeAll
	static void openTheWindow() throws Exception {
		cache = new File(SampleInstallation.basePath(), "Temp/LayerChainCache");
		FileUtils.deleteDirectory(cache);
		market = MarketServer.start(0, new File("../stubs/market"));
		MarketUtil.baseUrl = "http://localhost:" + market.getAddress().getPort() + "/web";
		preferences.setValue("g3.market", "{\"username\":\"demo\",\"password\":\"demo123\"}");
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
		MarketUtil.isConnect();
		LayerUpgradeHelper.getInstance().initLayer();
		files = FileUtils.mkTempDir();
		display = Display.getDefault();
		page = LayerChainPage.getInstance();
		// An empty callback: opening a row triggers nothing in these tests.
		page.setOpenCallBack(info -> {
		});
		page.createContent();
		page.shell.open();
		// plugin() is null until the tree has the demo.crm.sms row, so this waits for the window
		// to load.
		assertTrue(waitFor(() -> plugin() != null), "超时");
	}

	@AfterAll
	static void closeTheWindow() throws Exception {
		page.shell.dispose();
		LayerChainPage.getTempFileDir();
		page.clearCache();
		// The cache goes away asynchronously, so the test waits for it.
		assertTrue(waitFor(() -> !cache.exists()), "超时");
		market.stop(0);
		FileUtils.deleteDirectory(files);
	}

	@BeforeEach
	void reset() throws Exception {
		// Deleting the cache first keeps downloads and Config.xml from one test out of the next;
		// the reset button then clears all targets.
		FileUtils.deleteDirectory(cache);
		click(page.shell, "重置");
	}

	@Test
	void listsTheLayersAppsAndPluginsWithTheirVersionsAndMarksANewerOneInTheMarket() {
		// Columns 0, 3 and 4 give name, kind and version.
		assertEquals(Arrays.asList("系统层(sys) 二进制 3.2.0", "对象层(obj) 源码 3.2.0", "行业层(iny) 源码 1.0.0",
				"企业层(ent) 源码 1.0.0"), rows());
		TreeItem crm = item("demo.crm");
		assertEquals("demo.crm(客户关系) 源码 1.0.0", crm.getText(0) + " " + crm.getText(1) + " " + crm.getText(2));
		assertEquals(Arrays.asList("demo.crm.sms(短信提醒) 二进制 1.0.0", "应用扩展 源码 1.0.0"), Arrays.stream(crm.getItems())
				.map(i -> i.getText(0) + " " + i.getText(1) + " " + i.getText(2)).collect(Collectors.toList()));
		// 市场有 demo.crm.sms 的新版本
		assertTrue(waitFor(() -> plugin().getImage(2) != null), "超时");

		ToolItem binaryOnly = toolItem("仅显示二进制层");
		binaryOnly.setSelection(true);
		binaryOnly.notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("系统层(sys) 二进制 3.2.0"), rows());
		assertNull(item("demo.crm"));
		binaryOnly.setSelection(false);
		binaryOnly.notifyListeners(SWT.Selection, new Event());
		// Clearing the option shows all four layers again.
		assertEquals(4, page.pedestal.getItemCount());
	}

	@Test
	void aPressOnTheTargetVersionShowsOneTextOverTheCell() {
		page.tree.setSelection(plugin());
		Rectangle cell = plugin().getBounds(page.tree.getColumnCount() - 1);
		Event press = new Event();
		press.button = 1;
		press.x = cell.x + 2;
		press.y = cell.y + 2;
		page.tree.notifyListeners(SWT.MouseDown, press);
		// The same press is sent twice; the test checks that one Text editor appears, not one per
		// press.
		page.tree.notifyListeners(SWT.MouseDown, press);
		List<Control> texts = Arrays.stream(page.tree.getChildren()).filter(c -> c instanceof Text).collect(Collectors.toList());
		assertEquals(1, texts.size());
		assertTrue(texts.get(0).getSize().y > 0, texts.get(0).getSize().toString());
		// Disposed so the editor does not stay over the tree for later tests.
		texts.get(0).dispose();
	}

	@Test
	void picksAVersionOnlineAndShowsWhatItRestsOn() {
		pick(row("sys"), "系统层(sys)", "3.3.0");
		PedestalLayerInfo sys = page.pedestalInfos.get("sys");
		assertEquals("3.3.0", sys.getTargetVersion());
		assertTrue(sys.isOnline());
		assertTrue(sys.getDownloadUrl().endsWith("/download/layer/platform-3.3.0/layers-3.3.0.lyrs"), sys.getDownloadUrl());

		pick(plugin(), "短信提醒(demo.crm.sms)", "1.1.0");
		assertEquals("1.1.0 true demo.crm.sms", sms().getTargetVersion() + " " + sms().isOnline() + " " + sms().getDownloadPluginId());
		assertEquals("1.1.0", plugin().getText(3));
		// One of the four base layers and one plugin now have a target.
		assertTrue(label().matches("底座: 1/4 .*插件:1/\\d+"), label());

		List<String> depends = new ArrayList<>();
		// Registered before the menu opens the dependency dialog; a blue foreground marks rows
		// whose version changes.
		onShell(s -> s.getText().equals("【短信提醒】版本依赖"), s -> {
			for (TreeItem row : widget(s, Tree.class).getItems()) {
				boolean blue = row.getForeground().equals(display.getSystemColor(SWT.COLOR_BLUE));
				depends.add(row.getText(0) + " " + row.getText(1) + " " + row.getText(2) + (blue ? " 蓝" : ""));
			}
			s.close();
		});
		menu(page.tree, plugin(), "依赖版本");
		assertEquals(Arrays.asList("sys(系统层) 3.2.0 3.3.0 蓝", "obj(对象层) 3.2.0 3.3.0 蓝", "iny(行业层) 1.0.0 1.0.0",
				"ent(企业层) 1.0.0 1.0.0", "app(应用) 1.0.0 1.1.0 蓝", "framework 3.2.0 3.2.0"), depends);
	}

	@Test
	void uploadsALocalLayerAndALocalPlugin() throws Exception {
		// The sys package from the market's 3.3.0 bundle sits alone in a directory; the file
		// dialog answer selects everything in it.
		File sysDir = dir("sys", marketSys());
		answerFileDialog(sysDir);
		menu(page.pedestal, row("sys"), "本地上传");
		PedestalLayerInfo sys = page.pedestalInfos.get("sys");
		assertEquals("3.3.0 false", sys.getTargetVersion() + " " + sys.isOnline());
		assertTrue(sys.getUpdateFile("3.3.0").isFile());

		answerFileDialog(dir("sms", marketSms("1.1.0")));
		menu(page.tree, plugin(), "本地上传");
		assertEquals("1.1.0 false", sms().getTargetVersion() + " " + sms().isOnline());
		assertTrue(sms().getUpdateFile("1.1.0").isFile());
		assertTrue(label().matches("底座: 1/4 .*插件:1/\\d+"), label());
	}

	@Test
	void batchUploadSetsTheMatchingTargetsAndReportsTheFilesThatMatchNothingOrAreDamaged() throws Exception {
		// A valid package for an app that is not installed, and a file that is not a zip; the
		// window must report both.
		File none = new File(files, "demo.none.app");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(none.toPath()))) {
			zip.putNextEntry(new ZipEntry("Application.xml"));
			zip.write("<Application><name>demo.none</name><version>1.0.0</version></Application>".getBytes("UTF-8"));
		}
		File damaged = new File(files, "x.app");
		Files.write(damaged.toPath(), "not a zip".getBytes("UTF-8"));
		File batch = dir("batch", marketSys(), marketSms("1.1.0"), none, damaged);
		answerFileDialog(batch);
		List<String> reported = new ArrayList<>();
		// The report dialog is found by its label, and its table lists the file names.
		onShell(s -> widget(s, Label.class, l -> l.getText().equals("未找到相匹配层")) != null, s -> {
			Arrays.stream(widget(s, Table.class).getItems()).forEach(i -> reported.add(i.getText()));
			button(s, "确认").notifyListeners(SWT.Selection, new Event());
		});
		click(page.shell, "批量上传");

		assertEquals(Arrays.asList("demo.none.app", "x.app"), reported);
		assertEquals("3.3.0 false", page.pedestalInfos.get("sys").getTargetVersion() + " " + page.pedestalInfos.get("sys").isOnline());
		assertEquals("1.1.0 false", sms().getTargetVersion() + " " + sms().isOnline());
	}

	@Test
	void resetClearsTheTargetOfARowAndOfAll() {
		pick(plugin(), "短信提醒(demo.crm.sms)", "1.1.0");
		pick(row("sys"), "系统层(sys)", "3.3.0");
		menu(page.tree, plugin(), "重置");
		// Resetting a row clears version, online flag and plugin id to null, which the
		// concatenation prints as "null".
		assertEquals("null null null", sms().getTargetVersion() + " " + sms().isOnline() + " " + sms().getDownloadPluginId());
		assertEquals("", plugin().getText(3));
		assertEquals("3.3.0", page.pedestalInfos.get("sys").getTargetVersion());

		click(page.shell, "重置");
		assertNull(page.pedestalInfos.get("sys").getTargetVersion());
		assertEquals("", row("sys").getText(5));
		assertTrue(label().matches("底座: 0/4 .*插件:0/\\d+"), label());
	}

	@Test
	void versionMatchPicksThePluginVersionBuiltOnTheAppsTarget() {
		assertEquals("请先选择底座版本", message(() -> click(page.shell, "版本匹配")));

		pick(row("sys"), "系统层(sys)", "3.3.0");
		// “确认”与“内容分析”之前的检查：未选的层与包以当前版本为目标
		assertEquals(List.of(), page.checkBeforeAnalysis());
		// The check fills the untouched obj layer and sms with their current versions.
		assertEquals("3.2.0 1.0.0", page.pedestalInfos.get("obj").getTargetVersion() + " " + sms().getTargetVersion());
		assertEquals("匹配完成", message(() -> click(page.shell, "版本匹配")));
		assertEquals("1.3.0 true demo.crm.sms", sms().getTargetVersion() + " " + sms().isOnline() + " " + sms().getDownloadPluginId());
	}

	@Test
	void confirmDownloadsTheChosenPackagesAndShowsTheBrokenReferenceOfThePlugin() throws Exception {
		pick(row("sys"), "系统层(sys)", "3.3.0");
		pick(plugin(), "短信提醒(demo.crm.sms)", "1.3.0");
		// Confirm reports the reference error, but the chosen packages are downloaded anyway, as
		// the next lines check.
		assertEquals("存在引用错误", message(() -> click(page.shell, "确认")));

		assertTrue(page.pedestalInfos.get("sys").getUpdateFile("3.3.0").isFile());
		assertTrue(sms().getUpdateFile("1.3.0").isFile());
		// The cache's Config.xml records the chosen targets.
		String config = new String(Files.readAllBytes(new File(cache, "Config.xml").toPath()), "UTF-8");
		assertTrue(config.contains("targetVersion=\"1.3.0\""), config);
		// The plugin row turns red asynchronously, while sys stays black.
		assertTrue(waitFor(() -> plugin().getForeground().equals(display.getSystemColor(SWT.COLOR_RED))), "超时");
		assertEquals(display.getSystemColor(SWT.COLOR_BLACK), row("sys").getForeground());

		List<String> details = new ArrayList<>();
		// The details dialog is found by its three-column table headed "类型".
		onShell(s -> widget(s, Table.class, t -> t.getColumnCount() == 3 && t.getColumn(0).getText().equals("类型")) != null,
				s -> {
					for (TableItem i : widget(s, Table.class).getItems()) {
						details.add(i.getText(0) + " " + i.getText(1) + " " + i.getText(2));
					}
					s.close();
				});
		menu(page.tree, plugin(), "查看详情");
		assertEquals(Arrays.asList("Table SmsLog 【TableField id=60005】节点【Extends】属性引用的实体【20300099 SmsSender】不存在"),
				details);
	}

	@Test
	void confirmWithTheTargetsUnchangedReportsAnUploadedFileThatIsGone() throws Exception {
		answerFileDialog(dir("sys", marketSys()));
		menu(page.pedestal, row("sys"), "本地上传");
		pick(plugin(), "短信提醒(demo.crm.sms)", "1.3.0");
		// the first press also fills in the layers left as they are, so the cache matches from the second on
		assertEquals("存在引用错误", message(() -> click(page.shell, "确认")));
		assertEquals("存在引用错误", message(() -> click(page.shell, "确认")));
		// Nothing has changed since the last confirm, so the cached state is used.
		assertFalse(page.ifModify());
		// Deleting the uploaded file makes the next confirm report it missing.
		assertTrue(page.pedestalInfos.get("sys").getUpdateFile("3.3.0").delete());
		assertEquals("底座【sys】升级文件已丢失，请重新上传", message(() -> click(page.shell, "确认")));
	}

	// --- 窗口里的行与控件 ---

	private static TableItem row(String layer) {
		// Rows are found by their LayerName data, not by their text.
		return Arrays.stream(page.pedestal.getItems()).filter(i -> layer.equals(i.getData("LayerName"))).findFirst().get();
	}

	private static List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem i : page.pedestal.getItems()) {
			rows.add(i.getText(0) + " " + i.getText(3) + " " + i.getText(4));
		}
		return rows;
	}

	/**
	 * Searches two levels, apps and their children, by "id" data; returns null if none matches.
	 */
	private static TreeItem item(String id) {
		for (TreeItem app : page.tree.getItems()) {
			if (id.equals(app.getData("id"))) {
				return app;
			}
			for (TreeItem child : app.getItems()) {
				if (id.equals(child.getData("id"))) {
					return child;
				}
			}
		}
		return null;
	}

	private static TreeItem plugin() {
		return item("demo.crm.sms");
	}

	private static SolutionPluginInfo sms() {
		return page.solutionInfos.get("demo.crm").getPluginInfo("demo.crm.sms");
	}

	private static String label() {
		return widget(page.shell, Label.class, l -> l.getText().startsWith("底座")).getText();
	}

	private static ToolItem toolItem(String tip) {
		ToolBar bar = widget(page.shell, ToolBar.class);
		return Arrays.stream(bar.getItems()).filter(i -> tip.equals(i.getToolTipText())).findFirst().get();
	}

	/** 右键菜单（如用户右击该行时建的）里的一项 */
	private static void menu(Control control, Object row, String text) {
		// The row is selected first so the menu built on MenuDetect applies to it; the item must
		// be enabled.
		if (row instanceof TableItem) {
			page.pedestal.setSelection((TableItem) row);
		} else {
			page.tree.setSelection((TreeItem) row);
		}
		control.notifyListeners(SWT.MenuDetect, new Event());
		MenuItem item = Arrays.stream(control.getMenu().getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
		assertTrue(item.isEnabled(), text);
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** 右键“版本选择”，在市场版本列表里选中 version 并确认 */
	private static void pick(Object row, String title, String version) {
		// The dialog matches only once its version table has rows loaded. The confirm button is
		// sent MouseDown, not Selection.
		onShell(s -> s.getText().equals(title) && widget(s, Table.class, t -> t.getItemCount() > 0) != null, s -> {
			Table versions = widget(s, Table.class);
			versions.setSelection(Arrays.stream(versions.getItems()).filter(i -> i.getText(0).equals(version)).findFirst().get());
			button(s, "确认").notifyListeners(SWT.MouseDown, new Event());
		});
		menu(row instanceof TableItem ? page.pedestal : page.tree, row, "版本选择");
	}

	/** action 显示的提示框的文字（提示框随即关闭） */
	private static String message(Runnable action) {
		// A one-element array lets the handler set the text; the box is answered inside its loop
		// before action returns.
		String[] text = { null };
		onShell(s -> s.getText().equals("提示") && widget(s, Button.class) != null, s -> {
			text[0] = widget(s, Label.class, l -> !l.getText().isEmpty()).getText();
			s.close();
		});
		action.run();
		return text[0];
	}

	// --- 事件循环里的应答 ---

	/** 下一个满足 which 的可见窗口出现时（在打开它的事件循环里）交给 answer */
	private static void onShell(Predicate<Shell> which, Consumer<Shell> answer) {
		// Each round runs from a timer and then asyncExec, skipping the main window. The count 600
		// is the limit: at 100 ms per round, the poll gives up after about a minute.
		Runnable[] poll = new Runnable[1];
		int[] rounds = { 0 };
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell != page.shell && shell.isVisible() && which.test(shell)) {
					answer.accept(shell);
					return;
				}
			}
			if (rounds[0]++ < 600) {
				display.timerExec(100, () -> display.asyncExec(poll[0]));
			}
		};
		display.timerExec(100, () -> display.asyncExec(poll[0]));
	}

	/** 下一个文件选择框（GTK）打开 dir 并选中其中全部文件后确认 */
	private static void answerFileDialog(File dir) {
		long[] chooser = { 0 };
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// Top-level GTK windows are scanned for the file chooser; its folder is set once, when
			// it is first found.
			long list = GTK.gtk_window_list_toplevels();
			for (long l = list; l != 0 && chooser[0] == 0; l = OS.g_list_next(l)) {
				if (typeName(OS.g_list_data(l)).equals("GtkFileChooserDialog")) {
					chooser[0] = OS.g_list_data(l);
					GTK3.gtk_file_chooser_set_current_folder_uri(chooser[0], Converter.wcsToMbcs(dir.toURI().toString(), true));
				}
			}
			OS.g_list_free(list);
			if (chooser[0] != 0) {
				// Selects every row of the chooser's tree view. The folder may still be loading,
				// so the answer is sent only when the selected names equal the directory's file
				// count and all lie in dir; otherwise it retries in 100 ms.
				GTK.gtk_tree_selection_select_all(GTK.gtk_tree_view_get_selection(child(chooser[0], "GtkTreeView")));
				List<String> chosen = new ArrayList<>();
				long names = GTK3.gtk_file_chooser_get_filenames(chooser[0]);
				for (long l = names; l != 0; l = OS.g_slist_next(l)) {
					chosen.add(new File(string(OS.g_slist_data(l))).getParent());
				}
				OS.g_slist_free(names);
				if (chosen.size() == dir.list().length && chosen.stream().allMatch(dir.getPath()::equals)) {
					// Emitting response with ACCEPT closes the chooser as if its accept button
					// were pressed.
					OS.g_signal_emit_by_name(chooser[0], Converter.wcsToMbcs("response", true), GTK.GTK_RESPONSE_ACCEPT);
					return;
				}
			}
			display.timerExec(100, poll[0]);
		};
		display.timerExec(100, poll[0]);
	}

	/**
	 * Searches depth first through GTK containers for the first widget of that type; returns 0 if
	 * none is found.
	 */
	private static long child(long widget, String type) {
		if (typeName(widget).equals(type)) {
			return widget;
		}
		long found = 0;
		if (GTK.GTK_IS_CONTAINER(widget)) {
			long list = GTK3.gtk_container_get_children(widget);
			for (long l = list; l != 0 && found == 0; l = OS.g_list_next(l)) {
				found = child(OS.g_list_data(l), type);
			}
			OS.g_list_free(list);
		}
		return found;
	}

	private static String typeName(long widget) {
		return string(OS.G_OBJECT_TYPE_NAME(widget));
	}

	private static String string(long chars) {
		// Copies a NUL-terminated C string into a Java string using the default charset.
		byte[] bytes = new byte[C.strlen(chars)];
		C.memmove(bytes, chars, bytes.length);
		return new String(bytes);
	}

	// --- 上传用的文件 ---

	/** 市场的底座 3.3.0 合包里的 layer_sys.lyr */
	private static File marketSys() throws Exception {
		File unzipped = new File(files, "lyrs");
		// Unzips the market's 3.3.0 bundle into files/lyrs on every call.
		ZipUtil.unZipFiles("../stubs/market/layer/platform-3.3.0/layers-3.3.0.lyrs", unzipped.getPath());
		return new File(unzipped, "layer_sys.lyr");
	}

	private static File marketSms(String version) {
		return new File("../stubs/market/plugin/demo.crm.sms-" + version + "/demo.crm.sms.plugin");
	}

	/**
	 * Copies the packages into files/name; a later call with the same name reuses and overwrites
	 * that directory.
	 */
	private static File dir(String name, File... packages) throws Exception {
		File dir = new File(files, name);
		dir.mkdirs();
		for (File file : packages) {
			FileUtils.copyFile(file, new File(dir, file.getName()));
		}
		return dir;
	}
}
