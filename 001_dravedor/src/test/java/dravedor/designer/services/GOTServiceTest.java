/*
 * Tests GOTService on the sample installation: issuing new entity ids per edit scope, restoring a
 * table's column order from the lower layer, and the reference index and extends trace. One
 * service, taken from ObjectContainer after startup, serves all tests. The edit scope set by
 * editIn is global, so each test that depends on it sets it first.
 */
package dravedor.designer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;

class GOTServiceTest {

	/**
	 * Shared by all tests; assigned only after prepareStart so that ObjectContainer is ready.
	 */
	private static GOTService service;

	@BeforeAll
	static void start() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		service = ObjectContainer.getInstance(GOTService.class);
	}

	@Test
	void givesNewIdsAfterTheUsedAndIssuedOnesOfTheEditScope() {
		editIn("obj", "");
		assertEquals("30200002", service.getEntityId(EntityType.Table));
		assertEquals("30200003", service.getEntityId(EntityType.Table));
		editIn("app", "demo.crm");
		assertEquals("demo.crm.40500002", service.getEntityId(EntityType.Form));
	}

	@Test
	void synchronizesTheColumnOrderOfATableWithTheLowerLayer() throws Exception {
		editIn("ent", "");
		// The element is copied so the change reaches the model only through saveEntity, as an
		// edit would.
		Element table = ObjectContainer.getInstance(GOTManager.class).getEntity("30200001").createCopy();
		Element fields = table.element("TableFields");
		// Moving the first field, Code, to the end creates an order that differs from the lower
		// layer.
		Element code = (Element) fields.elements("TableField").get(0);
		fields.remove(code);
		fields.add(code);
		ObjectContainer.getInstance(EntityManager.class).saveEntity(table.asXML());

		// The result is zipped XML. After synchronizing, Code stands first again, in the lower
		// layer's order.
		String result = new String(ZipUtil.decompress(service.synchronizeColumnOrder("Customer")), StandardCharsets.UTF_8);
		List<String> names = ((List<?>) Dom4jUtils.parserElement(result).selectNodes("./TableFields/TableField/@name"))
				.stream().map(a -> ((org.dom4j.Attribute) a).getValue()).collect(Collectors.toList());
		assertEquals(Arrays.asList("Code", "Name", "Type", "Blocked", "CreditLimit", "Phone"), names);
		// An unknown table yields an Error element in the zipped result instead of an exception.
		assertEquals("<Error>表不存在：Missing</Error>",
				new String(ZipUtil.decompress(service.synchronizeColumnOrder("Missing")), StandardCharsets.UTF_8));
	}

	@Test
	void printsTheReferenceIndexAndTracesExtends() {
		// The index lists the menu item 50200001 named Customer; the extends trace for field 20001
		// of the Customer table is XML starting with a node element.
		assertTrue(service.printRefGOT().contains("<RefEntity id=\"50200001\" name=\"Customer\">"));
		assertTrue(service.getNodeExtends("TableField", "30200001", "20001").startsWith("<node"));
	}
}
