/*
 * Drives the LayerInfo dialogs through their create, show, pack, recycle, export, import and
 * delete actions on the sample installation. Each test checks the message returned and the
 * resulting state in the layer, solution and plugin managers and on disk. run opens each dialog
 * modally and queues a task that fills its fields, presses the ok button, reads the message and
 * closes it. editIn sets the edit scope before each action, because pack and delete refuse to
 * touch what is being edited. All tests share one prepared installation, and each one removes or
 * restores what it changed.
 */
package info.dravedor.got.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;

/** The layer, module and solution actions of DoMerge, run in their dialogs on the sample installation. */
class LayerInfoTest {

	/**
	 * Layer directory of the installation, where source layer folders and packed .lyr files are
	 * checked for.
	 */
	private static File root;

	@BeforeAll
	static void start() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		// Read after prepareStart so that it points into the sample installation.
		root = LayerInfo.layersRoot();
		// treeUis is static and may still be null if no view has opened yet. An empty list is put
		// in only then, so a list left by another test is kept.
		if (FormDataSyn.treeUis == null) {
			FormDataSyn.treeUis = new ArrayList<>();
		}
	}

	/** Fills the dialog, presses 确定 (if it has one) and closes it; gives its message (or its info text). */
	static String run(LayerInfo dialog, Consumer<LayerInfo> fill) {
		// A one-element array lets the lambda, which runs later on the UI thread, hand the text
		// back to this method.
		String[] text = new String[1];
		// asyncExec only queues the task, and open() below runs the dialog's event loop, which
		// executes it. This method therefore relies on open() not returning until the shell is
		// closed; otherwise text[0] would still be null.
		Display.getDefault().asyncExec(() -> {
			fill.accept(dialog);
			if (dialog.ok != null) {
				dialog.ok.notifyListeners(SWT.Selection, new Event());
			}
			text[0] = dialog.ok != null ? dialog.message.getText() : dialog.info.getText();
			dialog.shell.close();
		});
		dialog.open();
		return text[0];
	}

	/**
	 * Each call gets a fresh shell and dialog; the action string selects the operation the dialog
	 * performs.
	 */
	static LayerInfo layer(String action) {
		return new LayerInfo(new Shell(Display.getDefault()), SWT.DIALOG_TRIM, action);
	}

	/**
	 * Solution actions use the LayerInfoSoultion subclass, which run accepts because it is a
	 * LayerInfo.
	 */
	static LayerInfo solution(String action) {
		return new LayerInfoSoultion(new Shell(Display.getDefault()), SWT.DIALOG_TRIM, action);
	}

	/**
	 * Selects a combo entry by its text. indexOf gives -1 for an unknown entry, and SWT's
	 * Combo.select ignores an out-of-range index, so the selection stays as it was.
	 */
	static Consumer<LayerInfo> select(String module) {
		return d -> d.combo.select(d.combo.indexOf(module));
	}

	/**
	 * Looked up on every call, so assertions see the manager as it is after each dialog action.
	 */
	static LayerDefinationManager layers() {
		return ObjectContainer.getInstance(LayerDefinationManager.class);
	}

	@Test
	void createsALayerOnTheTopOneShowsItAndDeletesItOnlyFromTheTopOutsideTheEditScope() {
		// With ent as the edit layer, the new layer is placed directly above it, between ent and
		// app, as the assertions after creation show.
		editIn("ent", "");
		assertEquals("已创建：cus", run(layer("createLayer"), d -> {
			d.name.setText("cus");
			d.label.setText("客户化");
		}));
		LayerDefination cus = layers().getLayer("cus");
		assertEquals("ent", cus.getLowerLayer());
		assertEquals("app", cus.getUpperLayer());
		assertEquals(LayerDeploymentMode.Source, cus.getDeploymentMode());
		// Creating cus again reports that it exists, while the name app fails the layer-name rule
		// ("layer name must be ...").
		assertEquals("已存在：cus", run(layer("createLayer"), d -> d.name.setText("cus")));
		assertTrue(run(layer("createLayer"), d -> d.name.setText("app")).startsWith("层名须为"));

		// With the scope on cus, getCurrentLayer describes cus, and cus cannot be deleted while it
		// is being edited.
		editIn("cus", "");
		assertTrue(run(layer("getCurrentLayer"), d -> {
		}).contains("label：客户化\nnamespace：dravedor.erp.layers.cus\nlowerLayer：ent\n源码："));
		// ent cannot be deleted because cus now sits above it.
		assertEquals("层ent之上还有层，不能删除", run(layer("moduleDelete"), select("ent")));
		assertTrue(run(layer("moduleDelete"), select("cus")).startsWith("不能删除当前编辑范围的模块"));
		// Once the scope is back on ent, cus is no longer being edited and its deletion succeeds.
		editIn("ent", "");
		assertEquals("已删除：cus", run(layer("moduleDelete"), select("cus")));
		assertNull(layers().getLayer("cus"));
	}

	@Test
	void packsASourceLayerIntoItsPackageAndRecyclesItIntoSource() throws Exception {
		editIn("ent", "");
		// ent is the edit scope, so packing it is refused.
		assertTrue(run(layer("packLayer"), select("ent")).startsWith("不能打包当前编辑范围"));
		// The DataType ids of iny are kept so that, after packing, the layer can be shown to hold
		// the same entities; only equality is needed, hence Object.
		Object ids = layers().getLayer("iny").getEntityDocumentMap(EntityType.DataType).keySet();
		// Packing writes layer_iny.lyr into the layers root and removes the iny source folder.
		assertEquals("已打包：layer_iny.lyr", run(layer("packLayer"), select("iny")));
		assertFalse(new File(root, "iny").exists());
		// Resolving the file directly shows what the package holds, independent of the manager.
		LayerDefination packed = new LayerResolver().resolveLayer(new File(root, "layer_iny.lyr").getPath());
		assertEquals(LayerDeploymentMode.Package, packed.getDeploymentMode());
		assertEquals("商贸行业", packed.getLayerLabel());
		assertEquals(ids, layers().getLayer("iny").getEntityDocumentMap(EntityType.DataType).keySet());

		// The package is picked by its file name; recycling turns it back into the source layer
		// iny and deletes the .lyr file.
		assertEquals("已回收为源码层：iny", run(layer("recycleLayer"), select("layer_iny.lyr")));
		assertEquals(LayerDeploymentMode.Source, layers().getLayer("iny").getDeploymentMode());
		assertFalse(new File(root, "layer_iny.lyr").exists());
	}

	@Test
	void exportsDeletesAndImportsAModule() throws Exception {
		editIn("ent", "");
		// Exports go to a fresh temporary directory, outside the installation.
		File out = Files.createTempDirectory("modules").toFile();
		// A layer's combo entry is its name, while a plugin's entry is its path below plg, as in
		// plugin on the next lines.
		assertEquals("已导出：" + new File(out, "layer_ent.lyr"), run(layer("moduleExport"), select("ent").andThen(d -> d.path.setText(out.getPath()))));
		assertEquals("ent", new LayerResolver().resolveLayer(new File(out, "layer_ent.lyr").getPath()).getLayerName());
		String plugin = "plg/demo.crm/demo.crm.sms.plugin";
		// The message of the plugin export is not checked; only its file is needed by the import
		// below.
		run(layer("moduleExport"), select(plugin).andThen(d -> d.path.setText(out.getPath())));

		// Deleting the plugin also takes its SmsLog table out of the GOT model, so both lookups
		// give null.
		assertEquals("已删除：" + plugin, run(layer("moduleDelete"), select(plugin)));
		assertNull(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("demo.crm.sms"));
		assertNull(ObjectContainer.getInstance(GOTManager.class).getEntityNodeByName(EntityType.Table, "demo.crm.sms.SmsLog"));

		File exported = new File(out, "demo.crm.sms.plugin");
		// Importing the exported file restores both the plugin and its table; a second import of
		// the same file is refused as already present.
		assertEquals("已导入：" + plugin, run(layer("moduleImport"), d -> d.path.setText(exported.getPath())));
		assertNotNull(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("demo.crm.sms"));
		assertNotNull(ObjectContainer.getInstance(GOTManager.class).getEntityNodeByName(EntityType.Table, "demo.crm.sms.SmsLog"));
		assertEquals("模块已存在：" + plugin, run(layer("moduleImport"), d -> d.path.setText(exported.getPath())));
	}

	@Test
	void createsASolutionAndItsExtensionAndPacksThem() {
		editIn("ent", "");
		// The new solution is created in app, in source form, with framework version 3.2.0, and is
		// added to the solutions that may be edited.
		assertEquals("已创建：app/demo.sales", run(solution("createSolution"), d -> {
			d.name.setText("demo.sales");
			d.label.setText("销售");
		}));
		SolutionDefinition sales = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.sales");
		assertEquals(SolutionDeploymentMode.Source, sales.getDeploymentMode());
		assertEquals("3.2.0", sales.getFrameworkVersion());
		assertTrue(ObjectContainer.getInstance(LayerService.class).getCanEditSolutionList().contains("demo.sales"));
		assertEquals("已创建：ext/demo.sales", run(solution("createSolutionExtension"), select("app/demo.sales")));
		// demo.crm already has an extension, so a second one is refused.
		assertEquals("已存在：ext/demo.crm", run(solution("createSolutionExtension"), select("app/demo.crm")));

		// Packing renames the entries: the extension becomes ext/demo.sales.app.ext and the
		// solution becomes app/demo.sales.app, names the deletions below depend on.
		assertEquals("已打包：ext/demo.sales.app.ext", run(solution("packSolutionExtension"), select("ext/demo.sales")));
		assertEquals(SolutionExtensionDeploymentMode.Package, ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("demo.sales").getDeploymentMode());
		assertEquals("已打包：app/demo.sales.app", run(solution("packSolution"), select("app/demo.sales")));
		assertEquals(SolutionDeploymentMode.Package,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.sales").getDeploymentMode());

		// A solution that still has an extension cannot be deleted, so the extension is removed
		// first and then the solution.
		assertEquals("请先删除方案demo.sales的插件和扩展", run(layer("moduleDelete"), select("app/demo.sales.app")));
		assertEquals("已删除：ext/demo.sales.app.ext", run(layer("moduleDelete"), select("ext/demo.sales.app.ext")));
		assertEquals("已删除：app/demo.sales.app", run(layer("moduleDelete"), select("app/demo.sales.app")));
		assertNull(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.sales"));
	}
}
