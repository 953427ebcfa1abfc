/*
 * Immutable Name/Value pair of one Property element, plus that element's own XML attributes, as
 * built by EntityBuilder.
 */
package dravedor.designer.compare.entity;

import java.util.List;

/**
 * 节点的一个Property：Name、Value及其引用属性（innerid、refentityid、refinnerid）
 */
public class Property {
	private final String name;
	private final String value;
	private final List<Attribute> attributes;

	public Property(String name, String value, List<Attribute> attributes) {
		this.name = name;
		this.value = value;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按名称取属性，没有时返回null
	 */
	public Attribute getAttribute(String name) {
		// Returns the first exact name match. The attribute list is used as passed, not copied.
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
