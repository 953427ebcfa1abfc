/*
 * Checks how GOTEntity handles one form XML. It covers walking the node tree, building and
 * resolving node paths, the navigation lock, and reading properties and references. It also
 * applies edits, then serialises and reparses the result. Each test parses its own copy of FORM,
 * so edits made in one test never reach another.
 */
package dravedor.gdt.designer.service.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class GOTEntityTest {

	/**
	 * Shared form XML. Its label contains an escaped ampersand, its data-source fields reference
	 * entity 100001, one field has an empty Value, and the form item's properties carry innerid
	 * attributes.
	 */
	private static final String FORM = "<Form id=\"200001\" name=\"SalesOrder\" createdLayer=\"sys\" modifiedLayer=\"obj\">"
			+ "<Properties><Property><Name>Label</Name><Value>销售 &amp; 订单</Value></Property></Properties>"
			+ "<FormDataSources><FormDataSource id=\"1\" name=\"Order\">"
			+ "<Properties><Property refentityid=\"100001\"><Name>Table</Name><Value>SalesOrder</Value></Property></Properties>"
			+ "<FormDataSourceFields>"
			+ "<FormDataSourceField id=\"2\" name=\"code\"><Properties><Property refentityid=\"100001\" refinnerid=\"5\"><Name>Field</Name><Value>code</Value></Property></Properties></FormDataSourceField>"
			+ "<FormDataSourceField id=\"3\" name=\"amount\"><Properties><Property refentityid=\"100001\" refinnerid=\"6\"><Name>Field</Name><Value/></Property></Properties></FormDataSourceField>"
			+ "</FormDataSourceFields></FormDataSource></FormDataSources>"
			+ "<FormDesign><FormItem id=\"4\" name=\"codeItem\"><Properties>"
			+ "<Property innerid=\"1\"><Name>DataSource</Name><Value>Order</Value></Property>"
			+ "<Property innerid=\"2\"><Name>Field</Name><Value>code</Value></Property>"
			+ "</Properties></FormItem></FormDesign></Form>";

	private static List<String> names(List<GOTNode> nodes) {
		// Renders nodes as type:name; container nodes without a name show as null.
		return nodes.stream().map(n -> n.getNodeType() + ":" + n.getName()).collect(Collectors.toList());
	}

	@Test
	void navigatesTheEntityTree() throws Exception {
		GOTEntity form = GOTEntity.parse(FORM);
		assertEquals(EntityType.Form, form.getEntityType());
		assertEquals("200001", form.getId());

		// 宽度优先，Properties不算子节点
		assertEquals(List.of("FormDataSources:null", "FormDesign:null"), names(form.getChildNodeBFS(false)));
		// With true, the walk goes level by level through all descendants, so the containers come
		// first and the two fields come last.
		assertEquals(List.of("FormDataSources:null", "FormDesign:null", "FormDataSource:Order", "FormItem:codeItem",
				"FormDataSourceFields:null", "FormDataSourceField:code", "FormDataSourceField:amount"),
				names(form.getChildNodeBFS(true)));

		// Child nodes are found by inner id at any depth; the unknown id 99 gives null.
		GOTNode code = form.getChildNode("2");
		assertEquals("code", code.getName());
		assertEquals("FormDataSource", code.getParent().getParent().getNodeType());
		assertNull(form.getParent());
		assertNull(form.getChildNode("99"));
		// Sibling links stay within the same parent, so the first field has no previous sibling.
		assertEquals("amount", code.getNextSiblingNode().getName());
		assertEquals("code", code.getNextSiblingNode().getPrevSiblingNode().getName());
		assertNull(code.getPrevSiblingNode());

		// 节点路径可在另一份实体中找回同一节点
		String xpath = code.getEntityXPath();
		assertEquals("/Form[@id='200001']/FormDataSources/FormDataSource[@id='1']/FormDataSourceFields/FormDataSourceField[@id='2']", xpath);
		// The path resolves on a clone, so it finds nodes by ids rather than by object identity.
		assertEquals("2", form.clone().selectSingleNode(xpath).getId());
		assertEquals(2, form.selectNodes(".//FormDataSourceField").size());
		assertNull(form.selectSingleNode("./FormDesign/FormItem[@id='9']"));
		// selectSingleNode throws when its path matches two nodes, here the two fields, and
		// returns null when nothing matches.
		assertThrows(ERPException.class, () -> form.selectSingleNode(".//FormDataSourceField"));

		// the entity's own path leaves the lock its caller holds
		form.acquireEntityNav();
		// While this thread holds the lock, the entity's own path is "." and computing it does not
		// block.
		assertEquals(".", form.getEntityXPath());
		Thread other = new Thread(() -> {
			form.acquireEntityNav();
			form.releaseEntityNav();
		});
		other.start();
		// The other thread is still waiting on acquire after 200 ms because the lock is held. It
		// finishes once the lock is released.
		other.join(200);
		assertTrue(other.isAlive());
		form.releaseEntityNav();
		other.join();
	}

	@Test
	void readsPropertiesAndReferences() throws Exception {
		GOTEntity form = GOTEntity.parse(FORM);
		// The &amp; escape is decoded in the returned value.
		assertEquals("销售 & 订单", form.getProperty("Label").getValue());

		GOTNode item = form.selectSingleNode("./FormDesign/FormItem");
		List<GOTProperty> propertys = item.getPropertys();
		assertEquals(2, propertys.size());
		assertEquals("DataSource", propertys.get(0).getName());
		assertEquals("2", item.getProperty("Field").getInnerId());
		assertTrue(item.hasProperty("DataSource"));
		// A missing property gives null rather than an exception.
		assertNull(item.getProperty("Label"));

		GOTProperty field = form.getChildNode("3").getProperty("Field");
		assertEquals("100001", field.getRefEntityId());
		assertEquals("6", field.getRefInnerId());
		// An empty Value element reads as null, and so does an absent innerid attribute.
		assertNull(field.getValue());
		assertNull(field.getInnerId());

		// 引用同一实体的Property及其所属节点
		List<GOTProperty> refs = form.selectPropertys("//Property[@refentityid='100001']");
		assertEquals(List.of("Order", "code", "amount"),
				refs.stream().map(p -> p.getGOTNode().getName()).collect(Collectors.toList()));
		// A path that selects elements other than Property makes selectPropertys throw.
		assertThrows(RuntimeException.class, () -> form.selectPropertys("//FormItem"));
	}

	@Test
	void appliesEditsAndSerialises() throws Exception {
		GOTEntity form = GOTEntity.parse(FORM);
		GOTNode code = form.getChildNode("2");
		code.setName("code2");
		code.getProperty("Field").setValue("a<b");
		code.getProperty("Field").setRefInnerId("7");
		form.getChildNode("3").getProperty("Field").setValue("amount");
		form.getChildNode("4").remove();
		// applyModifier runs after all edits and before toElement is read. The checks below expect
		// the rename, the new values, the new reference and the removed item in the output.
		form.applyModifier();

		assertTrue(form.hasModify());
		assertTrue(code.isRename());
		// After a rename, the old name is still available through getOrigName.
		assertEquals("code", code.getOrigName());
		Element root = form.toElement();
		Element field = (Element) root.selectSingleNode("//FormDataSourceField[@id='2']/Properties/Property");
		assertEquals("code2", field.getParent().getParent().attributeValue("name"));
		assertEquals("a<b", field.elementText("Value"));
		assertEquals("7", field.attributeValue("refinnerid"));
		assertEquals("amount", root.selectSingleNode("//FormDataSourceField[@id='3']//Value").getText());
		assertNull(root.selectSingleNode("//FormItem"));

		// 重新解析后的实体与节点内容一致
		GOTEntity again = GOTEntity.parse(form.asXML());
		assertEquals("a<b", again.getChildNode("2").getProperty("Field").getValue());
		// The element text holds the raw a<b, while the node content and asXML escape it as &lt;.
		// Reparsing gives back a<b.
		assertTrue(again.getChildNode("2").getNodeContent().contains("<Value>a&lt;b</Value>"));
	}
}
