/*
 * Runs the designer's node rules as the tree and the property table do. NodeFactory creates or
 * wraps nodes over elements of the sample model. The tests then call the insert hooks,
 * doAfterPropertyModified, validateBeforePromote and the drag-and-drop hooks, and check the
 * resulting XML. start sets LoadXmlCore.gotServices and initializes GotXmlDto, which the rules
 * read. Each test first sets the edit scope, which decides the createdLayer attribute and the ids
 * handed out. The last test also runs EntityValidateService over every entity in five scopes, then
 * damages the Customer table to check the reports and the Adjust repairs.
 */
package dravedor.gdt.designer.core.got.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.editIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.core.got.validate.EntityValidateService;
import dravedor.gdt.designer.core.got.validate.EntityValidateService.MergeMatching;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.core.got.node.form.Form;
import dravedor.gdt.designer.core.got.node.table.Table;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.ui.LoadXmlCore;

/**
 * The node rules as the tree and the property table run them: NodeFactory.getNode on elements of the sample model.
 */
class NodeRulesTest {

	@BeforeAll
	static void start() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		// The rules reach entities through LoadXmlCore.gotServices, so it is set before GotXmlDto
		// is initialized.
		LoadXmlCore.gotServices = ObjectContainer.getInstance(GOTService.class);
		GotXmlDto.getInstance().init();
	}

	/**
	 * Names come back in document order, so the list asserts check order as well as membership.
	 */
	static List<String> names(Element parent, String xpath) {
		return ((List<?>) parent.selectNodes(xpath)).stream().map(e -> ((Element) e).attributeValue("name"))
				.collect(Collectors.toList());
	}

	/**
	 * Works like a property edit: the old Value text is kept and passed with the property element,
	 * so the rule can react to what changed. The property must already have a Value child.
	 */
	static void modify(NodeGOT node, String property, String value) {
		Element element = GOTHelp.getProperty(node.xml, property);
		String old = element.elementText("Value");
		element.element("Value").setText(value);
		node.doAfterPropertyModified(element, old);
	}

	@Test
	void aNewTableGetsItsAutomaticFieldsAndIndexAndRecordDTBTogglesTheAuditFields() {
		editIn("ent", "");
		// The sample already has a Customer, so the insert hooks rename the new table to
		// Customer1.
		NodeGOT table = NodeFactory.createNode("Table", "", "");
		assertTrue(table instanceof Table);
		table.xml.addAttribute("name", "Customer");
		table.doBeforeInsert();
		table.doAfterInsert();

		assertEquals("Customer1", table.xml.attributeValue("name"));
		// Insertion adds eight automatic fields. RecId takes the first inner id, 40001, and the
		// RecId index points at that same id. The second field group holds the six audit fields,
		// and nextInnerId ends at 40028.
		assertEquals(Arrays.asList("RecId", "RecVersion", "CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate",
				"ModifiedTime", "ModifiedBy"), names(table.xml, "TableFields/TableField"));
		assertEquals("40001", table.xml.selectSingleNode("TableFields/TableField[@name='RecId']/@id").getText());
		assertEquals("40001", table.xml.selectSingleNode("TableIndexes/TableIndex[@name='RecIdx']/TableIndexItem/Properties/Property/@innerid").getText());
		assertEquals(6, table.xml.selectNodes("TableFieldGroups/TableFieldGroup[2]/TableFieldGroupItem").size());
		assertEquals("40028", table.xml.attributeValue("nextInnerId"));
		assertEquals("ent", table.xml.selectSingleNode("TableFields/TableField[@name='CreatedBy']/@createdLayer").getText());
		assertEquals("0", table.xml.attributeValue("saved"));
		assertEquals("true", ((Entity) table).validateBeforePromote());

		// Turning RecordDTB off removes the six audit fields and empties their group, leaving
		// RecId and RecVersion. Turning it back on restores eight fields, with CreatedDate again
		// extending 20200002.
		modify(table, "RecordDTB", "false");
		assertEquals(Arrays.asList("RecId", "RecVersion"), names(table.xml, "TableFields/TableField"));
		assertEquals(0, table.xml.selectNodes("TableFieldGroups/TableFieldGroup[2]/TableFieldGroupItem").size());
		modify(table, "RecordDTB", "true");
		assertEquals(8, table.xml.selectNodes("TableFields/TableField").size());
		assertEquals(6, table.xml.selectNodes("TableFieldGroups/TableFieldGroup[2]/TableFieldGroupItem").size());
		assertEquals("20200002", table.xml.selectSingleNode(
				"TableFields/TableField[@name='CreatedDate']/Properties/Property[Name='Extends']/@refentityid").getText());
		// RecordSession adds two session id fields, giving ten, and the audit fields are then
		// ordered Modified first, each group ending in its Date field.
		modify(table, "RecordSession", "true");
		assertEquals(Arrays.asList("RecId", "RecVersion", "ModifiedBy", "ModifiedTime", "ModifiedSessionId", "ModifiedDate",
				"CreatedBy", "CreatedTime", "CreatedSessionId", "CreatedDate"), names(table.xml, "TableFields/TableField"));
	}

	@Test
	void anInvalidNameIsRefusedWithItsMessage() {
		editIn("ent", "");
		// The sample Customer passes first, so each later failure comes only from the renamed
		// Phone field.
		Table table = (Table) NodeFactory.getNode(GotXmlDto.getInstance().getEntity("30200001"));
		assertEquals("true", table.validateBeforePromote());
		Element field = (Element) table.xml.selectSingleNode("TableFields/TableField[@name='Phone']");
		field.addAttribute("name", "ORDER");
		// The messages are returned as "false:" plus the reason, the keyword check coming before
		// the capital-letter check.
		assertEquals("false:ORDER为关键字", table.validateBeforePromote());
		field.addAttribute("name", "phone");
		assertEquals("false:phone-->字段名必须以大写字母开头", table.validateBeforePromote());
		// keywords are whole words: X is only a part of X59 and XOR
		field.addAttribute("name", "X");
		assertEquals("true", table.validateBeforePromote());

		// Enum item names are checked against the same keywords: State passes and Class is
		// refused.
		Entity customerType = (Entity) NodeFactory.getNode(GotXmlDto.getInstance().getEntity("10200001"));
		Element item = (Element) customerType.xml.selectSingleNode("EnumItem[@name='Person']");
		item.addAttribute("name", "State");
		assertEquals("true", customerType.validateBeforePromote());
		item.addAttribute("name", "Class");
		assertEquals("false:Class为关键字", customerType.validateBeforePromote());
	}

	@Test
	void aTableChangeRebuildsTheFieldsOfAFormDataSource() {
		editIn("app", "demo.crm");
		Element form = GotXmlDto.getInstance().getEntity("demo.crm.40500001");
		Element ds = (Element) form.selectSingleNode("FormDataSources/FormDataSource[@name='Customer']");
		NodeGOT node = NodeFactory.getNode(ds);
		// Pointing the data source at demo.crm.Visit resolves its entity id and rebuilds the
		// fields from Visit's columns, including the Contact group and its parts.
		modify(node, "Table", "demo.crm.Visit");

		assertEquals("demo.crm.30500001", GOTHelp.getProperty(ds, "Table").attributeValue("refentityid"));
		List<String> fields = names(ds, "FormDataSourceFields/FormDataSourceField");
		assertTrue(fields.containsAll(Arrays.asList("Customer", "Contact.Phone", "Contact.Mobile", "Contact", "Note")), fields.toString());
		// The new fields are numbered from 50021, and nextInnerId ends one past the last of them
		// plus one more. With 7 fields, for example, it would be 50021 + 7 + 1 = 50029.
		assertEquals("50021", ds.selectSingleNode("FormDataSourceFields/FormDataSourceField[1]/@id").getText());
		assertEquals(String.valueOf(50021 + fields.size() + 1), form.attributeValue("nextInnerId"));
		// The field groups are rebuilt as well, and AllowEdit on the data source is set to true.
		assertEquals(Arrays.asList("Overview"), names(ds, "FormDataSourceFieldGroups/FormDataSourceFieldGroup"));
		assertEquals("true", GOTHelp.getPPAttValue(ds, "Name", "AllowEdit"));
	}

	@Test
	void aLoopingJoinSourceIsRefused() {
		editIn("app", "demo.crm");
		Element form = GotXmlDto.getInstance().getEntity("demo.crm.40500001");
		NodeGOT visit = NodeFactory.getNode((Element) form.selectSingleNode("FormDataSources/FormDataSource[@name='Visit']"));
		Element joinSource = GOTHelp.getProperty(visit.xml, "JoinSource");
		joinSource.element("Value").setText("Customer");
		// Visit -> Customer -> Visit: the rule alerts "JoinSource 循环引用" and clears the JoinSource
		Display display = Display.getDefault();
		String[] alert = new String[1];
		// The alert blocks until it is closed, so the closing step is queued before the call. The
		// test relies on it running once the alert reads events, recording the alert's title and
		// closing it so that doAfterPropertyModified returns.
		display.asyncExec(() -> {
			alert[0] = display.getActiveShell().getText();
			display.getActiveShell().close();
		});
		visit.doAfterPropertyModified(joinSource, "");
		assertEquals("提示", alert[0]);
		assertEquals("", joinSource.elementText("Value"));

		NodeGOT customer = NodeFactory.getNode((Element) form.selectSingleNode("FormDataSources/FormDataSource[@name='Customer']"));
		// Once Visit's JoinSource is cleared no loop remains, so Customer may join Visit and the
		// rule fills in Visit's inner id, 50001.
		modify(customer, "JoinSource", "Visit");
		assertEquals("50001", GOTHelp.getProperty(customer.xml, "JoinSource").attributeValue("innerid"));
	}

	@Test
	void dragAndDropMakesNewNodesWithUniqueNamesAndTheNextInnerIds() {
		editIn("obj", "");
		Element menu = GotXmlDto.getInstance().getEntity("60200001");
		Element ref = (Element) menu.selectSingleNode("MenuRefMenuItem");
		// The drop target is the menu's existing reference element, so the new node is inserted
		// before it.
		NodeGOT target = NodeFactory.getNode(ref);
		Element menuItem = GotXmlDto.getInstance().getEntity("50200001");
		assertEquals("true", target.validateAccpDragNew(menuItem));
		NodeGOT node = target.getAccpDragNewNode(menuItem);
		node.doBeforeInsert();
		GOTHelp.insertChildBefore(menu, ref, node.xml);
		node.doAfterInsert();
		node.doAfterDragDroped();
		// The dragged menu item Customer already appears in the menu, so the new reference is
		// named Customer1 and takes id 20003.
		assertEquals(Arrays.asList("Customer1", "Customer"), names(menu, "MenuRefMenuItem"));
		assertEquals("20003", node.xml.attributeValue("id"));
		assertEquals("50200001", GOTHelp.getProperty(node.xml, "MenuItem").attributeValue("refentityid"));
		// getNextInnerId hands out the stored value and advances it: it returns 20004 and leaves
		// the attribute at 20005.
		assertEquals("20004", NodeGOT.getNextInnerId(menu));
		assertEquals("20005", menu.attributeValue("nextInnerId"));

		Form form = (Form) NodeFactory.getNode(GotXmlDto.getInstance().getEntity("40200001"));
		Element customerTable = GotXmlDto.getInstance().getEntity("30200001");
		assertEquals("true", form.validateAccpDragNew(customerTable));
		// A form accepts a dragged table and builds a new form whose data source refers to that
		// table. It builds no node for a menu item, and a table field refuses a menu item with
		// "false".
		assertNull(form.getAccpDragNewNode(menuItem));
		Element newForm = form.getAccpDragNewNode(customerTable).xml;
		assertEquals("30200001", newForm.selectSingleNode("FormDataSources/FormDataSource/Properties/Property[Name='Table']/@refentityid").getText());
		assertEquals("false", NodeFactory.getNode((Element) customerTable.selectSingleNode("TableFields/TableField")).validateAccpDragNew(menuItem));
	}

	@Test
	void entityValidateServiceFindsTheSampleConformingAndReportsAndAdjustsAnEntityThatIsNot() {
		List<String> found = new ArrayList<>();
		// Every entity of every type in these five scopes is validated in Validate mode, and the
		// sample is expected to give no result at all.
		for (String[] scope : new String[][] { { "obj", "" }, { "iny", "" }, { "ent", "" }, { "app", "demo.crm" }, { "ext", "demo.crm" } }) {
			editIn(scope[0], scope[1]);
			for (EntityType type : EntityType.values()) {
				for (GOTEntity entity : LoadXmlCore.gotServices.getEntity(type)) {
					// entities other tests add are not the sample's
					if (!entity.getName().startsWith("Order")) {
						found.addAll(new EntityValidateService(entity, MergeMatching.Validate).validateResolver().getResults());
					}
				}
			}
		}
		assertEquals(List.of(), found);

		editIn("ent", "");
		// Four kinds of damage to Customer: a missing property, a missing TableRelations child,
		// Label moved to the end of the properties, and an extra Color property on Phone.
		Element customer = GotXmlDto.getInstance().getEntity("30200001");
		customer.element("Properties").remove(GOTHelp.getProperty(customer, "Temporary"));
		customer.remove(customer.element("TableRelations"));
		Element label = GOTHelp.getProperty(customer, "Label");
		customer.element("Properties").remove(label);
		customer.element("Properties").add(label);
		GOTXMLHelper.setProperty((Element) customer.selectSingleNode("TableFields/TableField[@name='Phone']"), "Color", "red", true);
		GOTEntity entity = GOTEntity.parse(customer.asXML());
		// Validate mode only reports, one line per problem. The moved Label appears as a DTB order
		// error, found where ModifiedBy is expected.
		assertEquals(List.of("Table【Customer】DTB错误:期望ModifiedBy非Label", "Table【Customer】:缺少:Property:Temporary", "Table【Customer】缺少:TableRelations子节点",
				"TableField【Phone】:多出:Property:Color"),
				new EntityValidateService(entity, MergeMatching.Validate).validateResolver().getResults());

		// Adjust mode repairs the parsed entity and marks each repair with "已修改". Temporary
		// returns as false, Label goes back to the front, TableRelations is added once, and Color
		// is removed.
		List<String> adjusted = new EntityValidateService(entity, MergeMatching.Adjust).validateResolver().getResults();
		assertTrue(adjusted.contains("TableField【Phone】:多出:Property:Color:已修改"), adjusted.toString());
		Element after = entity.toElement();
		assertEquals("false", GOTHelp.getPPAttValue(after, "Name", "Temporary"));
		assertEquals(Arrays.asList("Label", "PrimaryIndex", "RecordDTB", "RecordSession", "Temporary", "LineNumFilter", "CreatedDate"),
				((List<?>) after.selectNodes("Properties/Property/Name")).stream().limit(7).map(n -> ((Element) n).getText())
						.collect(Collectors.toList()));
		assertEquals(1, after.elements("TableRelations").size());
		assertNull(GOTHelp.getProperty((Element) after.selectSingleNode("TableFields/TableField[@name='Phone']"), "Color"));
	}
}
