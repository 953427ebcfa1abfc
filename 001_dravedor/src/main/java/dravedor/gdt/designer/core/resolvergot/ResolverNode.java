/*
 * Pairs one Node element from the resolver file with the shared NodeType element it names, and
 * answers definition lookups: Info values, attribute and property fields, child definitions, the
 * context menu, and new-element generation. Instances come only from ResolverNodeFactory, since
 * the constructor is package-private. Attribute definitions merge the NodeType's common list with
 * the node's own, and newElement builds required children recursively through getChildNodes.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 解析器(resolver)中一种节点类型的定义：Info、属性(Attribute)、Property、子节点和模板。
 * 属性和右键菜单未在节点上定义时取其NodeType(entity/inner/branch/outer)的定义。
 */
public class ResolverNode {

	private final Element node;

	/**
	 * Shared by every node definition with the same Info/NodeType.
	 */
	private final Element nodeType;

	ResolverNode(Element node, Element nodeType) {
		this.node = node;
		this.nodeType = nodeType;
	}

	/**
	 * 按节点名和type属性取节点的定义，解析器中没有该节点时为null
	 */
	public static ResolverNode getNode(Element node) {
		return ResolverNodeFactory.getResolverNode(node.getName(), node.attributeValue("type"));
	}

	public Element getNode() {
		return node;
	}

	public String getName() {
		return node.attributeValue("name");
	}

	public String getInfoValue(String infoName) {
		// Expects the definition to have an Info element; a missing Info child gives null.
		return node.element("Info").elementText(infoName);
	}

	/**
	 * 属性定义的字段(Use、Unique)，没有该属性或字段时为null
	 */
	public String getAttributeValue(String attributeName, String field) {
		Element attribute = find(getAttributes(), attributeName);
		return attribute == null ? null : attribute.elementText(field);
	}

	/**
	 * Property定义的字段(Type、Default、Nonblank、Items、Ref)，没有该Property或字段时为null
	 */
	public String getPropertyValue(String propertyName, String field) {
		Element property = find(getProperties(), propertyName);
		return property == null ? null : property.elementText(field);
	}

	/**
	 * NodeType的属性(同名的取节点自己的定义)，再加节点另有的属性
	 */
	@SuppressWarnings("unchecked")
	public List<Element> getAttributes() {
		// Common attributes keep NodeType order, each replaced by the node's own definition with
		// the same Name; attributes only the node has follow in its order. E.g. NodeType id,name
		// plus node name,type gives id, the node's name, then type.
		List<Element> own = node.elements("Attribute");
		List<Element> attributes = new ArrayList<Element>();
		for (Element common : (List<Element>) nodeType.elements("Attribute")) {
			Element attribute = find(own, common.elementText("Name"));
			attributes.add(attribute == null ? common : attribute);
		}
		for (Element attribute : own) {
			if (!attributes.contains(attribute)) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	@SuppressWarnings("unchecked")
	public List<Element> getProperties() {
		// Unlike attributes, properties come only from the node itself, never from NodeType.
		return node.elements("Property");
	}

	@SuppressWarnings("unchecked")
	public List<ResolverNode> getChildNodes() {
		List<ResolverNode> childNodes = new ArrayList<ResolverNode>();
		for (Element child : (List<Element>) node.elements("Child")) {
			// Each Child's text is a node name resolved with no type, so the Default-typed or
			// first definition is used; an unknown name adds null.
			childNodes.add(ResolverNodeFactory.getResolverNode(child.getText(), null));
		}
		return childNodes;
	}

	/**
	 * 右键菜单，其menuitem子节点有func和label
	 */
	public Element getContextMenu() {
		Element contextMenu = node.element("ContextMenu");
		// Without its own ContextMenu the whole NodeType element is returned, so menuitem children
		// are read from NodeType.
		return contextMenu == null ? nodeType : contextMenu;
	}

	/**
	 * 新节点：模板的副本，没有模板时由必需属性、Property的Default(实体另加审计Property)和MinOccurs大于0的子节点生成
	 */
	public Element newElement() {
		Element template = node.element("Template");
		if (template != null) {
			// Only the template's first child element is copied; createCopy detaches it, so edits
			// to the new node leave the resolver unchanged.
			return ((Element) template.elements().get(0)).createCopy();
		}
		Element element = DocumentHelper.createElement(getName());
		String layer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		for (Element attribute : getAttributes()) {
			String name = attribute.elementText("Name");
			if ("required".equals(attribute.elementText("Use"))) {
				// Required attributes get the Info Type for type, '1' for nextInnerId, the current
				// layer for any name ending in Layer, and empty otherwise; optional attributes are
				// left out.
				String value = name.equals("type") ? getInfoValue("Type") : name.equals("nextInnerId") ? "1" : "";
				element.addAttribute(name, name.endsWith("Layer") ? layer : value);
			}
		}
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (Element property : getProperties()) {
			names.add(property.elementText("Name"));
			// A missing Default becomes an empty value.
			values.add(StringUtils.defaultString(property.elementText("Default")));
		}
		String audit = nodeType.elementText("Audit");
		// Audit names from NodeType are comma-separated and appended with empty values; a missing
		// Audit adds none.
		for (String name : StringUtils.split(StringUtils.defaultString(audit), ',')) {
			names.add(name);
			values.add("");
		}
		// No Properties element is added when there are neither Property definitions nor Audit
		// names.
		if (!names.isEmpty()) {
			Element properties = element.addElement("Properties");
			for (int i = 0; i < names.size(); i++) {
				Element property = properties.addElement("Property");
				property.addElement("Name").setText(names.get(i));
				property.addElement("Value").setText(values.get(i));
			}
		}
		for (ResolverNode child : getChildNodes()) {
			// A missing or empty MinOccurs counts as 0; a non-numeric value throws
			// NumberFormatException.
			if (Integer.parseInt(StringUtils.defaultIfEmpty(child.getInfoValue("MinOccurs"), "0")) > 0) {
				element.add(child.newElement());
			}
		}
		return element;
	}

	private static Element find(List<Element> elements, String name) {
		for (Element element : elements) {
			// The first match by Name wins.
			if (element.elementText("Name").equals(name)) {
				return element;
			}
		}
		return null;
	}
}
