// SKELETON
package dravedor.gdt.designer.utils;

import dravedor.gdt.designer.service.node.GOTProperty;

/**
 * 层链模型中一个失效的属性引用及其说明。
 */
public class RelationError {

	public RelationError(GOTProperty property, String description) {
		throw new UnsupportedOperationException("skeleton");
	}

	public GOTProperty getProperty() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getDescription() {
		throw new UnsupportedOperationException("skeleton");
	}
}
