/*
 * Pairs a property with a text description; both are set in the constructor and only read
 * afterwards.
 */
package dravedor.gdt.designer.utils;

import dravedor.gdt.designer.service.node.GOTProperty;

/**
 * 层链模型中一个失效的属性引用及其说明。
 */
public class RelationError {

	private GOTProperty property;

	private String description;

	public RelationError(GOTProperty property, String description) {
		this.property = property;
		this.description = description;
	}

	public GOTProperty getProperty() {
		return property;
	}

	public String getDescription() {
		return description;
	}
}
