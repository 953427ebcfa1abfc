// SKELETON
package info.dravedor.got.ui;

import dravedor.gdt.designer.service.node.GOTNode;

import org.dom4j.Element;

/**
 * 树节点的显示规则和显示文字。
 */
public class LoadXML {

	public static String fmt(String name, int count) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean nodeShowRule(GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean nodeShowRule(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String nodeText(GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String nodeText(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}
}
