// SKELETON
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTNode;

import org.eclipse.swt.widgets.TreeItem;

/**
 * 树节点与GOT节点之间的转换。
 */
public class TreeUIUtil {

	public static boolean isUINode(String itemName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static GOTNode getCurrentElement2(TreeItem item) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static GOTNode getCurrentNode(GOTNode parentNode, TreeItem item) {
		throw new UnsupportedOperationException("skeleton");
	}
}
