/*
 * Mutable holder for one parsed element: EntityBuilder fills its type, identifier, attributes,
 * properties and source element through setters, and lookups scan the lists by name.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 实体中的一个节点（实体根节点、内部节点或分支节点）
 */
public class Node {
	private String nodeType;
	/** 节点类型_id_type */
	private String identifier;
	/**
	 * Both lists start empty, so a node whose element has no Properties child returns an empty
	 * list rather than null.
	 */
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private List<Property> propertys = new ArrayList<Property>();
	private Element element;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public List<Property> getPropertys() {
		return propertys;
	}

	public void setPropertys(List<Property> propertys) {
		this.propertys = propertys;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * id and name come from the element's own XML attributes and are null when absent.
	 */
	public String getId() {
		return getAttributeValue("id");
	}

	public String getName() {
		return getAttributeValue("name");
	}

	/**
	 * 按名称取Property，没有时返回null
	 */
	public Property getProperty(String name) {
		// Linear scan that returns the first match. name must not be null, since equals is called
		// on it.
		for (Property property : propertys) {
			if (name.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}

	private String getAttributeValue(String name) {
		// The first attribute with this name wins; if none matches, the result is null.
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}
}
