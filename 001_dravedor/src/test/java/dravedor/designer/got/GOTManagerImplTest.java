/*
 * Checks the GOTManager loaded from the sample installation. Lookups by id, type and name resolve
 * to the version from the upper layer, and the reference index lists who refers to an entity or to
 * one of its inner nodes. A broken reference written into a layer file puts a freshly initialized
 * manager into safe mode.
 */
package dravedor.designer.got;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

class GOTManagerImplTest {

	private static File home;
	private static GOTManager model;

	@BeforeAll
	static void start() {
		home = SampleInstallation.basePath();
		DesignerServer.prepareStart(home);
		model = ObjectContainer.getInstance(GOTManager.class);
	}

	@Test
	void findsEntitiesByIdTypeAndNameWithTheUpperLayerWinning() {
		assertEquals("Customer", model.getEntityNode("30200001").getName());
		assertEquals("30200001", model.getEntityNodeByName(EntityType.Table, "Customer").getId());
		// Name lookups are scoped by entity type, so Customer is found as a Table but not as an
		// Enum.
		assertNull(model.getEntityNodeByName(EntityType.Enum, "Customer"));
		assertTrue(model.getEntityNodes(EntityType.Table).stream().map(GOTEntity::getId).collect(Collectors.toList())
				.containsAll(Arrays.asList("30200001", "demo.crm.30500001", "demo.crm.sms.30600001")));
		assertEquals("ent", model.getEntityNode("30200001").getModifiedLayer());
		assertEquals("plg", model.getEntityNode("demo.crm.30500001").getModifiedLayer());
		// getEntity returns the XML element, so the layer is read here through its attribute.
		assertEquals("ext", model.getEntity("demo.crm.40500001").attributeValue("modifiedLayer"));
	}

	@Test
	void indexesWhoRefersToAnEntityAndToAnInnerNode() {
		assertTrue(referrers(model.getRefEntity("50200001").getRefEntityPropertyList())
				.containsAll(Arrays.asList("60200001", "demo.crm.60500001")));
		// Inner node 20001 of the Customer table is its Code field, and a demo.crm table refers to
		// it.
		RefInner code = model.getRefEntity("30200001").getRefInner("20001");
		assertEquals("Code", code.getRefInnerNode().getName());
		assertTrue(referrers(code.getRefInnerPropertyList()).contains("demo.crm.30500001"));
		assertTrue(model.ifRefExists("50200001"));
		// The sample data has no broken references, so the shared model is not in safe mode.
		assertFalse(model.hasSafeMode());
	}

	private static List<String> referrers(List<GOTProperty> propertys) {
		// Maps each referring property to the id of the entity that owns it.
		return propertys.stream().map(p -> p.getGOTNode().getEntity().getId()).collect(Collectors.toList());
	}

	@Test
	void entersSafeModeWhenAReferenceIsBroken() throws IOException {
		File broken = new File(home, "Project/Server/DravedorERP/WEB-INF/layers/iny/menus/Broken.xml");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), ("<Menu id=\"60300009\" name=\"Broken\" createdLayer=\"iny\" modifiedLayer=\"iny\">"
				+ "<MenuRefMenuItem id=\"30001\" name=\"Gone\"><Properties><Property refentityid=\"50299999\">"
				+ "<Name>MenuItem</Name><Value>Gone</Value></Property></Properties></MenuRefMenuItem></Menu>")
				.getBytes(StandardCharsets.UTF_8));
		// A separate manager is registered so that initialization reads the new file. finally
		// deletes the file and puts the shared model back.
		GOTManagerImpl loaded = new GOTManagerImpl();
		ObjectContainer.registerInstance(GOTManager.class, loaded);
		try {
			loaded.initialize();
			assertTrue(loaded.hasSafeMode());
			// Each ref error lists its kind, entity id, inner id, property name and message.
			assertEquals("[Inner,60300009,30001,MenuItem,引用的实体不存在：50299999]",
					loaded.getErrors().get("refErrors").toString());
		} finally {
			broken.delete();
			ObjectContainer.registerInstance(GOTManager.class, model);
		}
	}
}
