/*
 * Static helpers that create, parse, detach and edit dom4j elements for GOT nodes, and hand out
 * template elements for new tables from the resolver's named template groups. Each template getter
 * copies its whole group before returning the children, so callers can edit or attach the result
 * without touching the shared template.
 */
package dravedor.gdt.designer.core.toolsgot;

import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT节点XML的创建和修改，以及新表自动字段、索引和字段组项的模板(取自解析器的Templates，每次为新副本)。
 */
public class GOTXMLHelper {

	public static Element createElement(String name) {
		return DocumentHelper.createElement(name);
	}

	public static Element createElementByXMLString(String xml) {
		return Dom4jUtils.parserElement(xml);
	}

	public static void deleteNode(Element node) {
		node.detach();
	}

	/**
	 * 设置Property的值；没有该Property时，create为true则新增，否则不变
	 */
	public static void setProperty(Element node, String propertyName, String value, boolean create) {
		// With create false an absent property stays absent; with create true the value is written
		// whether or not the property exists.
		if (create || GOTDom4jUtils.getProperty(node, propertyName) != null) {
			GOTDom4jUtils.setPropertyValue(node, propertyName, value);
		}
	}

	public static List<Element> getAutoTableFields() {
		return templates("AutoTableFields");
	}

	public static Element getAutoTableField(String name) {
		return named(getAutoTableFields(), name);
	}

	public static Element getAutoRecIdxTableIndex() {
		return templates("AutoRecIdxTableIndex").get(0);
	}

	public static List<Element> getAutoTableFieldGroupItems() {
		return templates("AutoTableFieldGroupItems");
	}

	public static Element getCreatedSessionId() {
		return named(templates("SessionFields"), "CreatedSessionId");
	}

	public static Element getModifiedSessionId() {
		return named(templates("SessionFields"), "ModifiedSessionId");
	}

	@SuppressWarnings("unchecked")
	private static List<Element> templates(String name) {
		// dom4j's createCopy deep-copies the group element, so the returned children belong to
		// that copy and not to the template held by the factory.
		return ResolverNodeFactory.getTemplates(name).createCopy().elements();
	}

	/**
	 * Linear search on the name attribute; returns the first match, or null when no element
	 * carries that name.
	 */
	private static Element named(List<Element> elements, String name) {
		for (Element element : elements) {
			if (element.attributeValue("name").equals(name)) {
				return element;
			}
		}
		return null;
	}
}
