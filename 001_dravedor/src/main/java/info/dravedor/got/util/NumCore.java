// SKELETON
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTNode;

import org.dom4j.Element;

/**
 * 树节点的唯一标识。
 */
public class NumCore {

	public static String getTreeItemId(GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getTreeItemId(Element entity, Element node) {
		throw new UnsupportedOperationException("skeleton");
	}
}
