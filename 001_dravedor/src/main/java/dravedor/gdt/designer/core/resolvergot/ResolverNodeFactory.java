// SKELETON
package dravedor.gdt.designer.core.resolvergot;

import dravedor.gdt.designer.service.node.GOTNode;

/**
 * 按节点名和类型取解析器节点定义。
 */
public class ResolverNodeFactory {

	public static ResolverNode getResolverNode(String nodeName, String type) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static ResolverNode getRNodeByItem(GOTNode item) {
		throw new UnsupportedOperationException("skeleton");
	}
}
