/*
 * Exercises the designer's code operations on the sample installation while the ent layer is being
 * edited. It lists the overridable and implemented methods of a layer class, adds and removes an
 * override, checks the layer project for compile errors and switches the edit scope. The layer
 * sources are saved once before all tests and restored after each one, so any test may write
 * sources freely. editIn runs before each test, so the current layer starts as ent even after a
 * test has switched it to obj.
 */
package dravedor.gdt.designer.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;
import static dravedor.gdt.designer.SampleInstallation.readLayerSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.plugin.GOTPlugin;

/**
 * 方法窗口(RightKeyMethod)所调用的方法列表、覆盖和删除，编译检查，以及编辑范围切换的"LayerChange"通知；当前层为ent。
 */
class CodeOperateHandlerTest {

	/**
	 * The operating system login name, passed as the user when the current layer is switched.
	 */
	private static final String USER = System.getProperty("user.name");
	private static File src;
	private static File saved;

	@BeforeAll
	static void saveTheSampleSources() throws Exception {
		// The designer server must be prepared against the sample base path before the layer
		// sources can be located or saved.
		DesignerServer.prepareStart(SampleInstallation.basePath());
		
		src = SampleInstallation.layerSources();
		saved = SampleInstallation.saveLayerSources();
	}

	@BeforeEach
	void editTheEntLayer() {
		editIn("ent", "");
	}

	@AfterEach
	void restoreTheSampleSources() throws Exception {
		// Restores the copy taken once in saveTheSampleSources, undoing any override, promotion or
		// broken source a test wrote.
		SampleInstallation.restoreLayerSources(saved);
	}

	/**
	 * Reduces the handler's method maps to their methodName values in their original order, so
	 * lists can be compared directly.
	 */
	private static List<String> names(List<Map<String, String>> methods) {
		return methods.stream().map(m -> m.get("methodName")).collect(Collectors.toList());
	}

	@Test
	void overridesALowerLayerMethodInTheCurrentLayerClass() throws Exception {
		// ent的Customer继承ent的BaseCustomer，后者继承obj的Customer
		String customer = readLayerSource("dravedor/erp/layers/ent/tables/Customer.java");
		List<String> canOverride = names(CodeOperateHandler.getMethodsCanbeOverride("30200001"));
		assertTrue(canOverride.containsAll(List.of("getPhone", "setName", "getCreditLimit")));
		assertFalse(canOverride.contains("hashCode"));

		// The same override a second time returns false, because the method now exists in the
		// current layer. The generated body delegates to super and is checked character for
		// character below.
		assertTrue(CodeOperateHandler.overrideMethod("30200001", "setName", null, "java.lang.String", ""));
		assertFalse(CodeOperateHandler.overrideMethod("30200001", "setName", null, "java.lang.String", ""));
		List<Map<String, String>> implemented = CodeOperateHandler.getMethodsImplemented("30200001");
		assertEquals(List.of("setName"), names(implemented));
		assertEquals("ent", implemented.get(0).get("layer"));
		assertEquals("@Override\n\tpublic void setName(String name) {\n\t\tsuper.setName(name);\n\t}",
				implemented.get(0).get("content"));
		assertFalse(names(CodeOperateHandler.getMethodsCanbeOverride("30200001")).contains("setName"));
		assertFalse(JDTHandler.getServer().isLayerProjectHasCompileError());

		// A second delete also returns false. Afterwards the source must equal the text read
		// before the override, so override followed by delete leaves no trace.
		assertTrue(CodeOperateHandler.deleteMethod("30200001", "setName", "java.lang.String"));
		assertFalse(CodeOperateHandler.deleteMethod("30200001", "setName", "java.lang.String"));
		assertEquals(customer, readLayerSource("dravedor/erp/layers/ent/tables/Customer.java"));
	}

	@Test
	void promotedFormGetsItsClassInTheCurrentLayerWhichTakesAFormItemEventMethod() throws Exception {
		// Promotes the form into obj. The ent base class then extends the obj form class, and this
		// test expects buttonOK_ to be offered as overridable there.
		JDTHandler.getServer().promoteEntity("<Form id=\"40200001\" name=\"Customer\"/>", "obj");
		assertTrue(readLayerSource("dravedor/erp/layers/ent/forms/Customer/base/FormBase_Customer.java")
				.contains("public class FormBase_Customer extends dravedor.erp.layers.obj.forms.Customer.Form_Customer {"));

		String classId = "40200001-Form-0";
		assertTrue(names(CodeOperateHandler.getMethodsCanbeOverride(classId)).contains("buttonOK_"));
		// Save is appended to buttonOK_ to form the method name. CommandArg gets its own import,
		// and the last argument becomes the Javadoc text of the new method.
		assertTrue(CodeOperateHandler.overrideMethod(classId, "buttonOK_", "Save", "CommandArg", "Button-保存"));
		String form = readLayerSource("dravedor/erp/layers/ent/forms/Customer/Form_Customer.java");
		assertTrue(form.contains("import dravedor.erp.gotmodel.form.remote.CommandArg;"));
		assertTrue(form.contains("\t/**\n\t * Button-保存\n\t */\n\tpublic void buttonOK_Save(CommandArg arg0) {\n\t}"));
		List<Map<String, String>> implemented = CodeOperateHandler.getMethodsImplemented(classId);
		assertEquals(List.of("buttonOK_Save"), names(implemented));
		assertEquals("ent", implemented.get(0).get("layer"));
		assertFalse(JDTHandler.getServer().isLayerProjectHasCompileError());
	}

	@Test
	void findsACompileErrorInTheLayerSources() throws Exception {
		File file = new File(src, "dravedor/erp/layers/ent/tables/Customer.java");
		// Inserts a method into the class body by replacing its closing "{\n}". The check below
		// must then report a compile error in the layer project.
		FileUtils.writeStringToFile(file, readLayerSource("dravedor/erp/layers/ent/tables/Customer.java")
				.replace("{\n}", "{\n\tint broken() {\n\t\treturn getPhone();\n\t}\n}"), "UTF-8");
		assertTrue(JDTHandler.getServer().isLayerProjectHasCompileError());
	}

	@Test
	void switchingTheEditScopeSendsLayerChange() {
		Display display = Display.getDefault();
		// A synchronized list lets the listener add notices from any thread while the loop below
		// reads the list.
		List<String> notices = Collections.synchronizedList(new ArrayList<>());
		JDTHandler.getServer().registerListener(notices::add);
		new GOTPlugin().switchCurrentLayer("obj", "", "", USER);
		long end = System.currentTimeMillis() + 5000;
		// Pumps SWT events so that notices posted through the display can be delivered. The loop
		// stops at the first notice or after five seconds, and the assertion below fails on an
		// empty list.
		while (notices.isEmpty() && System.currentTimeMillis() < end) {
			display.readAndDispatch();
		}
		// Exactly one LayerChange notice is expected, and afterwards the layer service must report
		// obj as the current layer.
		assertEquals(List.of("LayerChange"), notices);
		assertEquals("obj", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
	}
}
