/*
 * Puts edits to three sample entities into the GotXmlDto pending map and saves them to the obj
 * edit layer with the MergeSaveAll dialog. The first save covers only pending forms and the second
 * covers all pending entities. Each save returns a report with one line per entity and a total.
 * Saved entities leave the pending map and their XML appears in the layer's document map. The
 * Phone data type, refused by obj, stays pending.
 */
package info.dravedor.got.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.util.ArrayList;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.SampleInstallation;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.LoadXmlCore;

class MergeSaveAllTest {

	/**
	 * The close is queued before open() so that it runs inside the dialog's event loop; open()
	 * then returns the report, cast to String.
	 */
	static String save(String type) {
		MergeSaveAll dialog = new MergeSaveAll(new Shell(Display.getDefault()), SWT.DIALOG_TRIM);
		Display.getDefault().asyncExec(() -> dialog.shell.close());
		return (String) dialog.open(type);
	}

	/**
	 * Takes the entity's current element, changes one property and registers the changed element
	 * with the pending map.
	 */
	static void pending(String entityId, String property, String value) {
		Element entity = LoadXmlCore.gotServices.getEntity(entityId).toElement();
		GOTDom4jUtils.setPropertyValue(entity, property, value);
		GotXmlDto.getInstance().updateEntityElement(entity);
	}

	/**
	 * Reads the XML stored for an entity in a given layer, to see what a save wrote.
	 */
	static String stored(String layer, EntityType type, String entityId) {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer).getEntityDocumentMap(type).get(entityId);
	}

	@Test
	void savesThePendingFormsOrAllPendingEntitiesToTheEditLayer() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		if (FormDataSyn.treeUis == null) {
			FormDataSyn.treeUis = new ArrayList<>();
		}
		// The static service is set to the started installation's GOTService so that pending() can
		// fetch entities.
		LoadXmlCore.gotServices = ObjectContainer.getInstance(GOTService.class);
		editIn("obj", "");
		GotXmlDto dto = GotXmlDto.getInstance();
		// init runs before the edits and again after the last assertion, bracketing this test's
		// pending entries.
		dto.init();
		pending("40200001", "Title", "客户资料");
		pending("20200001", "Label", "客户代码");
		pending("20300001", "Label", "电话号码");

		// Saving "Form" writes only the pending form; the two data types stay pending, as the next
		// assertions show.
		assertTrue(save("Form").startsWith("Form:Customer  已保存\n"));
		assertTrue(stored("obj", EntityType.Form, "40200001").contains("客户资料"));
		assertFalse(dto.ifInUnsaveMap("40200001"));
		assertTrue(dto.ifInUnsaveMap("20200001"));

		String result = save("all");
		assertTrue(result.contains("DataType:CustomerCode  已保存\n"), result);
		// Of the two pending data types, CustomerCode is saved and Phone fails with "current edit
		// layer is obj". The report ends "2 in total, 1 saved".
		assertTrue(result.contains("DataType:Phone  保存失败：当前编辑层为obj"), result);
		assertTrue(result.endsWith("共2个，已保存1个"), result);
		assertTrue(stored("obj", EntityType.DataType, "20200001").contains("客户代码"));
		// The pending summary now counts the one data type still unsaved.
		assertEquals("DataType[1]", dto.getUnsaveText());
		dto.init();
	}
}
