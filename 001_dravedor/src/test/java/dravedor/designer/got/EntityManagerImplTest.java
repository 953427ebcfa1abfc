/*
 * Starts the designer server on the sample installation and checks EntityManager: it writes
 * entities into the edit layer's XML and generated Java, and it updates, promotes, deletes and
 * syncs them. It also stores the main menu order and refuses edits outside the edit layer with its
 * messages. The tests share one static manager and model and change files on disk, so several
 * restore what they changed in finally blocks; each test first picks its edit layer with editIn.
 */
package dravedor.designer.got;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;

/**
 * Entity persistence through EntityManagerImpl as DesignerServer registers it, on the sample installation.
 */
class EntityManagerImplTest {

	/**
	 * XML layer files and generated Java sources live under these paths, relative to the
	 * installation home.
	 */
	private static final String LAYERS = "Project/Server/DravedorERP/WEB-INF/layers/";
	private static final String SRC = "Project/Server/LayerProject/src/dravedor/erp/layers/";
	private static File home;
	private static EntityManager manager;
	private static GOTManager model;

	@BeforeAll
	static void start() {
		home = SampleInstallation.basePath();
		DesignerServer.prepareStart(home);
		manager = ObjectContainer.getInstance(EntityManager.class);
		model = ObjectContainer.getInstance(GOTManager.class);
	}

	static String xml(String id) {
		// Gives the entity's current XML as the model holds it; it is used as input to the manager
		// calls.
		return model.getEntity(id).asXML();
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.UTF_8);
	}

	static void write(String path, String content) throws IOException {
		Files.write(new File(home, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void savesAClassAndAReportInTheEditLayerWithTheirJava() throws IOException {
		editIn("ent", "");
		// A new Class id is taken from GOTService; the assertion below expects 80400002 in the
		// sample data.
		String id = ObjectContainer.getInstance(GOTService.class).getEntityId(EntityType.Class);
		String saved = manager.saveEntity(String.format("<Class id=\"%s\" name=\"OrderService\" createdLayer=\"ent\" "
				+ "modifiedLayer=\"ent\"><Properties><Property><Name>Label</Name><Value>订单服务</Value></Property>"
				+ "</Properties></Class>", id));
		assertTrue(saved.startsWith("<Class id=\"80400002\""), saved);
		assertTrue(read(LAYERS + "ent/classes/OrderService.xml").contains("name=\"OrderService\""));
		// The Label property becomes the Javadoc of the generated base class, and the separate
		// subclass extends that base.
		assertTrue(read(SRC + "ent/classes/base/BaseOrderService.java").contains("/** 订单服务 */\npublic class BaseOrderService {"));
		assertTrue(read(SRC + "ent/classes/OrderService.java").contains("public class OrderService extends BaseOrderService"));
		assertEquals("OrderService", model.getEntityNode(id).getName());

		manager.saveEntity("<Report id=\"73400001\" name=\"OrderList\" createdLayer=\"ent\" modifiedLayer=\"ent\"/>");
		assertTrue(new File(home, LAYERS + "ent/reports/OrderList.xml").isFile());
		// A report gets its own package, named after the report, under the layer's reports folder.
		String report = read(SRC + "ent/reports/OrderList/Report_OrderList.java");
		assertTrue(report.startsWith("package dravedor.erp.layers.ent.reports.OrderList;"), report);
		assertTrue(report.contains("public class Report_OrderList extends DravedorReport"), report);
	}

	@Test
	void updatesAnEntityAloneInItsOwnLayer() throws IOException {
		editIn("ent", "");
		// Keeps the original XML so finally can write it back even if an assertion fails.
		String original = xml("10300001");
		String java = read(SRC + "iny/enums/Region.java");
		try {
			String updated = manager.updateEntityAlone(original.replace("区域", "地区"));
			assertTrue(updated.contains("地区"), updated);
			String file = read(LAYERS + "iny/datadictionary/enums/Region.xml");
			// The update stays in the entity's own layer iny even though the edit layer is ent,
			// and its Java file stays exactly the same.
			assertTrue(file.contains("地区") && file.contains("modifiedLayer=\"iny\""), file);
			assertEquals(java, read(SRC + "iny/enums/Region.java"));
		} finally {
			manager.updateEntityAlone(original);
		}
	}

	@Test
	void promotesAnEnumIntoTheEditLayerAndItsJavaExtendsTheLowerOne() throws IOException {
		editIn("ent", "");
		// Promoting keeps createdLayer obj, moves modifiedLayer to the edit layer and writes a
		// copy into ent.
		String promoted = manager.promoteEntity(xml("10200001"));
		assertTrue(promoted.contains("createdLayer=\"obj\" modifiedLayer=\"ent\""), promoted);
		assertTrue(read(LAYERS + "ent/datadictionary/enums/CustomerType.xml").contains("modifiedLayer=\"ent\""));
		String java = read(SRC + "ent/enums/CustomerType.java");
		// The promoted Java subclasses the obj-layer class by its full name, and constants such as
		// Company = 1 are still generated.
		assertTrue(java.contains("public class CustomerType extends dravedor.erp.layers.obj.enums.CustomerType {"), java);
		assertTrue(java.contains("public static final int Company = 1;"), java);
		assertEquals("ent", model.getEntityNode("10200001").getModifiedLayer());
	}

	@Test
	void deletesFromTheModifiedLayerAndTheLowerVersionComesBack() throws IOException {
		editIn("ent", "");
		// Promotes first, so there is an ent copy to delete.
		manager.promoteEntity(xml("10100001"));
		assertTrue(new File(home, SRC + "ent/enums/NoYes.java").isFile());
		// deleteEntity answers "true" on success, and the model then falls back to the sys
		// version.
		assertEquals("true", manager.deleteEntity(xml("10100001")));
		assertFalse(new File(home, LAYERS + "ent/datadictionary/enums/NoYes.xml").exists());
		assertFalse(new File(home, SRC + "ent/enums/NoYes.java").exists());
		assertEquals("sys", model.getEntityNode("10100001").getModifiedLayer());
	}

	@Test
	void syncsRegeneratingTheBaseClassAndKeepingTheHandWrittenOne() throws IOException {
		editIn("ent", "");
		String subclass = read(SRC + "ent/classes/CustomerService.java");
		try {
			// Adds a marker to the hand-written subclass and removes the base class, so the sync
			// must regenerate the base and leave the marker in place.
			write(SRC + "ent/classes/CustomerService.java", subclass + "// 手写\n");
			new File(home, SRC + "ent/classes/base/BaseCustomerService.java").delete();
			assertEquals("true", manager.syncEntity(xml("80400001")));
			assertTrue(read(SRC + "ent/classes/base/BaseCustomerService.java").contains("public class BaseCustomerService {"));
			assertTrue(read(SRC + "ent/classes/CustomerService.java").endsWith("// 手写\n"));

			String lines = ObjectContainer.getInstance(GOTService.class).syncClasses();
			// syncClasses reports one line per class; SysUtil is expected to report False under
			// edit layer ent.
			assertTrue(lines.contains("Class.80400001.CustomerService:sync OK\n"), lines);
			assertTrue(lines.contains("Class.80100001.SysUtil:sync False\n"), lines);
		} finally {
			write(SRC + "ent/classes/CustomerService.java", subclass);
		}
	}

	@Test
	void savesTheMainMenuOrderAndReadsItBack() {
		editIn("app", "demo.crm");
		List<String> original = manager.getMenuOrder();
		// With edit layer app and "demo.crm", the stored order holds one menu id carrying that
		// prefix.
		assertEquals(Collections.singletonList("demo.crm.60500001"), original);
		try {
			manager.saveMenuOrder(Arrays.asList("60200001", "demo.crm.60500001", "60299999"));
			// The unknown id 60299999 is dropped on save, and the order of the others is kept.
			assertEquals(Arrays.asList("60200001", "demo.crm.60500001"), manager.getMenuOrder());
		} finally {
			manager.saveMenuOrder(original);
		}
	}

	@Test
	void refusesWithItsMessage() {
		editIn("iny", "");
		// Customer belongs to layer ent, so editing from iny and deleting from obj both throw with
		// these messages.
		ERPException e = assertThrows(ERPException.class, () -> manager.saveEntity(xml("30200001")));
		assertEquals("当前编辑层为iny，Customer节点为ent层节点，无法编辑", e.getMessage());
		editIn("obj", "");
		e = assertThrows(ERPException.class, () -> manager.deleteEntity(xml("30200001")));
		assertEquals("当前编辑层为obj，Customer节点为ent层节点，无法删除", e.getMessage());
		// syncEntity reports its refusal as a "false:" string rather than an exception.
		assertTrue(manager.syncEntity(xml("80400001")).startsWith("false:Class【CustomerService】不在当前编辑层obj"));

		String menu = "<Menu id=\"60200009\" name=\"Broken\" createdLayer=\"obj\" modifiedLayer=\"obj\"><MenuRefMenuItem "
				+ "id=\"20001\" name=\"Gone\"><Properties><Property refentityid=\"50299999\"><Name>MenuItem</Name>"
				+ "<Value>Gone</Value></Property></Properties></MenuRefMenuItem></Menu>";
		// A broken reference comes back as an Error element, not an exception; an unknown root
		// element type throws IllegalArgumentException.
		assertEquals("<Error>Menu【Broken】的属性MenuItem引用的节点50299999不存在</Error>", manager.saveEntity(menu));
		assertThrows(IllegalArgumentException.class, () -> manager.saveEntity("<Unknown id=\"1\" name=\"X\"/>"));
	}
}
