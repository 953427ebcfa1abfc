/*
 * Turns an entity's dom4j element into a flat node list. Every element except Properties becomes a
 * Node, visited depth-first with each node added before its children, and each Properties child
 * fills the Property list of the node that contains it. The singleton keeps no fields.
 * ParsedEntity wraps the finished list read-only and treats its first entry as the root.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 将实体XML解析为IEntity。不保存状态，可在并行任务中共用一个实例。
 */
public class EntityBuilder {

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialisation guarantees there is only one.
	 */
	private static class InstanceHolder {
		private static final EntityBuilder builder = new EntityBuilder();
	}

	private EntityBuilder() {
	}

	public static EntityBuilder getInstance() {
		return InstanceHolder.builder;
	}

	/**
	 * 根元素及其下除Properties外的所有元素都是节点，每个节点的Property取自其Properties子元素
	 */
	public IEntity builder(Element entityElement) {
		List<Node> nodes = new ArrayList<Node>();
		addNodes(entityElement, nodes);
		return new ParsedEntity(Collections.unmodifiableList(nodes));
	}

	@SuppressWarnings("unchecked")
	private void addNodes(Element element, List<Node> nodes) {
		// The node joins the list before its children recurse, so the root is always index 0,
		// which findRootNode relies on.
		Node node = new Node();
		node.setNodeType(element.getName());
		node.setIdentifier(computeIdentifier(element));
		node.setAttributes(parserAttributes(element.attributes()));
		node.setElement(element);
		nodes.add(node);
		for (Element child : (List<Element>) element.elements()) {
			// A Properties child is not itself a node. If an element has several, each call
			// replaces the list, so the last one wins.
			if ("Properties".equals(child.getName())) {
				node.setPropertys(parserPropertys(child));
			} else {
				addNodes(child, nodes);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<Property> parserPropertys(Element properties) {
		List<Property> propertys = new ArrayList<Property>();
		// Only direct Property children count. elementTextTrim gives null when Name or Value is
		// missing.
		for (Element property : (List<Element>) properties.elements("Property")) {
			propertys.add(new Property(property.elementTextTrim("Name"), property.elementTextTrim("Value"),
					parserAttributes(property.attributes())));
		}
		return propertys;
	}

	private List<Attribute> parserAttributes(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (Object attribute : attributes) {
			org.dom4j.Attribute xmlAttribute = (org.dom4j.Attribute) attribute;
			attributeList.add(new Attribute(xmlAttribute.getName(), xmlAttribute.getValue()));
		}
		return attributeList;
	}

	// 节点类型_id_type，id或type为空时省略
	private String computeIdentifier(Element element) {
		String identifier = element.getName();
		// Example: <Field id="f1"> without a type gives Field_f1. isNotEmpty drops null and empty
		// values but keeps whitespace-only ones.
		if (StringUtils.isNotEmpty(element.attributeValue("id"))) {
			identifier = identifier + "_" + element.attributeValue("id");
		}
		if (StringUtils.isNotEmpty(element.attributeValue("type"))) {
			identifier = identifier + "_" + element.attributeValue("type");
		}
		return identifier;
	}

	private static class ParsedEntity implements IEntity {
		private final List<Node> nodes;

		ParsedEntity(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public String getId() {
			return findRootNode().getId();
		}

		@Override
		public List<Node> getNodes() {
			return nodes;
		}

		@Override
		public Node findRootNode() {
			// This throws on an empty list, which builder never produces because it always adds
			// the root.
			return nodes.get(0);
		}
	}
}
