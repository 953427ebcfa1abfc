/*
 * Tests the reference checks of AbstractReferenceUniformityHelp, first on entities built in memory
 * from XML strings. It then runs the two checker implementations on the sample installation,
 * before and after copying broken layer files into it, and follows the Extends chains that
 * GOTService returns. The class subclasses the helper so it can call its lookup and check methods
 * directly. The in-memory checks give one code from 0 to 4 per referencing property, compared as
 * the toString of an ordered map.
 */
package dravedor.designer.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.SampleInstallation;

import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * 引用检查经AbstractReferenceUniformityHelp按节点类型取到的检查实现
 */
class ReferenceUniformityTest extends AbstractReferenceUniformityHelp {

	/**
	 * refs is inserted raw into the Property tag, so an empty string gives a Property with no
	 * reference attributes.
	 */
	private static String property(String name, String value, String refs) {
		return String.format("<Property %s><Name>%s</Name><Value>%s</Value></Property>", refs, name, value);
	}

	/**
	 * Every field gets an Extends property that refers to extendsId through refentityid; more
	 * appends further properties, such as a size override.
	 */
	private static String field(String id, String name, String extendsId, String extendsName, String more) {
		return String.format("<TableField id=\"%s\" name=\"%s\"><Properties>%s%s</Properties></TableField>", id, name,
				property("Extends", extendsName, "refentityid=\"" + extendsId + "\""), more);
	}

	/**
	 * Every data source field's Field property points at inner node 1 of the given table, which is
	 * the code field in both tables.
	 */
	private static String dataSourceField(String id, String name, String tableId, String value) {
		return String.format("<FormDataSourceField id=\"%s\" name=\"%s\"><Properties>%s</Properties></FormDataSourceField>", id, name,
				property("Field", value, "refentityid=\"" + tableId + "\" refinnerid=\"1\""));
	}

	private final List<IEntity> entitys = new ArrayList<IEntity>();

	ReferenceUniformityTest() throws Exception {
		// In the fixture, Customer's fields cover each Extends outcome: the same size (code),
		// another size (title), other decimals (amount), an enum (status), a form instead of a
		// type (order), and a value that differs from the type's name (label). The form's data
		// source fields refer to code, a path below code, the other table's code, and a wrong
		// name.
		String[] xmls = {
				"<DataType id=\"300001\" name=\"Name\" type=\"String\"><Properties>" + property("StringSize", "20", "") + "</Properties></DataType>",
				"<DataType id=\"300002\" name=\"Amount\" type=\"Real\"><Properties>" + property("NumOfDecimals", "2", "") + "</Properties></DataType>",
				"<Enum id=\"100001\" name=\"Status\"/>",
				"<Table id=\"400001\" name=\"Customer\"><TableFields>"
						+ field("1", "code", "300001", "Name", property("StringSize", "20", ""))
						+ field("2", "title", "300001", "Name", property("StringSize", "30", ""))
						+ field("3", "amount", "300002", "Amount", property("NumOfDecimals", "4", ""))
						+ field("4", "status", "100001", "Status", "")
						+ field("5", "order", "500001", "Order", "")
						+ field("6", "label", "300001", "Label", "") + "</TableFields></Table>",
				"<Table id=\"400002\" name=\"Vendor\"><TableFields>" + field("1", "code", "300001", "Name", "") + "</TableFields></Table>",
				"<Form id=\"500001\" name=\"Order\"><FormDataSources><FormDataSource id=\"1\" name=\"Customer\"><Properties>"
						+ property("Table", "Customer", "refentityid=\"400001\"") + "</Properties><FormDataSourceFields>"
						+ dataSourceField("2", "code", "400001", "code") + dataSourceField("3", "code.item", "400001", "code.item")
						+ dataSourceField("4", "vendorCode", "400002", "code") + dataSourceField("6", "misnamed", "400001", "name")
						+ "</FormDataSourceFields></FormDataSource></FormDataSources>"
						+ "<FormDesign><FormItem id=\"5\" name=\"codeItem\"><Properties>" + property("DataSource", "Customer", "innerid=\"1\"")
						+ property("Field", "Customer", "innerid=\"1\"") + "</Properties></FormItem></FormDesign></Form>" };
		for (String xml : xmls) {
			// EntityBuilder turns each parsed root element into the IEntity that the helper's find
			// methods search.
			entitys.add(EntityBuilder.getInstance().builder(DocumentHelper.parseText(xml).getRootElement()));
		}
	}

	@Override
	public List<ReferenceUniformityResult> referenceUniformityCheck() {
		return null;
	}

	/** 节点每个带引用的Property的检查结果：属性名 -> 0..4 */
	private Map<String, Integer> check(IEntity entity, Node node) {
		// A LinkedHashMap keeps the properties in order, so the toString comparisons are stable.
		Map<String, Integer> codes = new LinkedHashMap<String, Integer>();
		for (Property property : node.getPropertys()) {
			Node referenced;
			// innerid refers within the same entity; refinnerid together with refentityid refers
			// to an inner node of another entity; refentityid alone refers to that entity's root.
			// Properties with none of these are skipped.
			if (property.getAttribute("innerid") != null) {
				referenced = findNodeById(entity, property.getAttribute("innerid").getValue());
			} else if (property.getAttribute("refinnerid") != null) {
				referenced = findNodeById(findEntityById(entitys, property.getAttribute("refentityid").getValue()),
						property.getAttribute("refinnerid").getValue());
			} else if (property.getAttribute("refentityid") != null) {
				referenced = findEntityById(entitys, property.getAttribute("refentityid").getValue()).findRootNode();
			} else {
				continue;
			}
			// A later property with the same name overwrites the earlier code.
			codes.put(property.getName(), hasReferenceCorrect(node, property, referenced));
		}
		return codes;
	}

	@Test
	void entityReferencesReportTypeValueSizeAndDecimals() {
		IEntity table = findEntityById(entitys, "400001");
		Map<String, Integer> codes = new LinkedHashMap<String, Integer>();
		for (Node node : table.getNodes()) {
			if ("TableField".equals(node.getNodeType())) {
				codes.put(node.getName(), check(table, node).get("Extends"));
			}
		}
		// 字符串长度、小数位数不同，引用了表单，值不是数据类型名称
		assertEquals("{code=0, title=3, amount=4, status=0, order=1, label=2}", codes.toString());
		// The data source's Table reference to Customer is consistent.
		assertEquals("{Table=0}", check(findEntityById(entitys, "500001"), findNodeById(findEntityById(entitys, "500001"), "1")).toString());
	}

	@Test
	void innerReferencesReportTypeAndValue() {
		IEntity form = findEntityById(entitys, "500001");
		// 组件字段“字段.数组项”引用表字段本身
		assertEquals("{Field=0}", check(form, findNodeById(form, "3")).toString());
		// The value "name" does not match the referenced field "code", which gives 2.
		assertEquals("{Field=2}", check(form, findNodeById(form, "6")).toString());
		// Field引用了数据源而不是数据源字段
		assertEquals("{DataSource=0, Field=1}", check(form, findNodeById(form, "5")).toString());
	}

	@Test
	void dataSourceFieldsMustReferToTheDataSourceTable() {
		IEntity form = findEntityById(entitys, "500001");
		// Only field 4 yields a result here, because its table is not the data source's table; the
		// result names table 400001 and inner id 1.
		List<NodeReferenceResult> results = checkNode(findNodeById(form, "1"), entitys);
		assertEquals(1, results.size());
		NodeReferenceResult result = results.get(0);
		assertEquals("4 Field ReferenceEntityInnerNodeNonExistent 400001 1", String.join(" ", result.getNodeId(),
				result.getPropertyName(), result.getResultType().name(), result.getReferenceEntityId(), result.getReferenceEntityInnerId()));
	}

	/** 每个结果一行：实体 节点 属性 类型 */
	private static List<String> findings(List<ReferenceUniformityResult> results) {
		// Flattens the nested results into "entity node property type" lines, so a whole run is
		// compared as one string.
		List<String> lines = new ArrayList<String>();
		for (ReferenceUniformityResult result : results) {
			for (NodeReferenceResult node : result.getNodeResults()) {
				lines.add(String.join(" ", result.getEntityId(), node.getNodeId(), node.getPropertyName(), node.getResultType().name()));
			}
		}
		return lines;
	}

	@Test
	void bothChecksFindTheBrokenReferencesOfTheTestLayerAndNothingElse() throws IOException {
		Path home = SampleInstallation.basePath().toPath();
		DesignerServer.prepareStart(home.toFile());
		GOTService service = ObjectContainer.getInstance(GOTService.class);
		// Before the files are copied both checks find nothing, and the service is not in safe
		// mode.
		assertEquals("[]", findings(GotReferenceUniformityHelp.getInstance().referenceUniformityCheck()).toString());
		assertEquals("[]", findings(RefEntityReferenceUniformityHelp.getInstance().referenceUniformityCheck()).toString());
		assertFalse(service.isSafeMode());

		// 测试数据（src/test/resources/broken-references）复制到样例安装的层目录下
		Path data = Paths.get("src/test/resources/broken-references");
		Path layers = home.resolve("Project/Server/DravedorERP/WEB-INF/layers");
		List<Path> files;
		// Paths are made relative to the data folder so the same layout is recreated under layers;
		// try-with-resources closes the walk stream.
		try (Stream<Path> walk = Files.walk(data)) {
			files = walk.filter(Files::isRegularFile).map(data::relativize).collect(Collectors.toList());
		}
		for (Path file : files) {
			Files.createDirectories(layers.resolve(file.toString()).getParent());
			// Files.copy without options requires that the target does not exist yet.
			Files.copy(data.resolve(file), layers.resolve(file.toString()));
		}
		GOTManager clean = ObjectContainer.getInstance(GOTManager.class);
		// A fresh manager is registered and initialized so it loads the copied files; finally
		// deletes them and puts the shared manager back.
		GOTManagerImpl loaded = new GOTManagerImpl();
		ObjectContainer.registerInstance(GOTManager.class, loaded);
		try {
			loaded.initialize();
			assertEquals("[40300009 30002 Field PropertyValueMismatching, 40300009 30003 Extends ReferenceEntityInnerNodeNonExistent]",
					findings(GotReferenceUniformityHelp.getInstance().referenceUniformityCheck()).toString());
			// 引用的节点不存在时无从比较，只有加载时的检查列出
			assertEquals("[40300009 30002 Field PropertyValueMismatching]",
					findings(RefEntityReferenceUniformityHelp.getInstance().referenceUniformityCheck()).toString());
			assertTrue(service.isSafeMode());
			// Load-time errors also include the missing inner node 29999, which the second check
			// cannot compare.
			assertEquals("[Inner,40300009,30002,Field,属性的值与引用节点不一致：30200001/20001, "
					+ "Inner,40300009,30003,Extends,引用实体的内部节点不存在：30200001/29999]", loaded.getErrors().get("refErrors").toString());
		} finally {
			for (Path file : files) {
				Files.delete(layers.resolve(file.toString()));
			}
			ObjectContainer.registerInstance(GOTManager.class, clean);
		}
	}

	@Test
	void tracesTheExtendsChainsOfAFormItemAndOfAFieldOnAnAppEnum() {
		// prepareStart is called here as well, so the model is loaded from the sample installation
		// for this test.
		DesignerServer.prepareStart(SampleInstallation.basePath());
		// Each chain starts at the requested node and follows Extends through to the final data
		// type or enum.
		assertEquals("[FormItem Customer.Customer_Code, TableField Customer.Code, DataType CustomerCode]", extendsChain("FormItem", "40200001", "20009"));
		assertEquals("[TableField demo.crm.Visit.VisitType, Enum demo.crm.VisitType]", extendsChain("TableField", "demo.crm.30500001", "50002"));
	}

	private static String extendsChain(String nodeType, String entityId, String innerId) {
		Element node = Dom4jUtils.parserElement(ObjectContainer.getInstance(GOTService.class).getNodeExtends(nodeType, entityId, innerId));
		List<String> chain = new ArrayList<String>();
		// Follows the first "node" child at each level, so a single chain is collected.
		for (; node != null; node = node.element("node")) {
			chain.add(node.attributeValue("nodeType") + " " + node.attributeValue("name"));
		}
		return chain.toString();
	}
}
