// SKELETON
package dravedor.gdt.designer.core.got.node;

import org.dom4j.Element;

/**
 * 按节点名或解析器的NodeType为dom4j节点选出NodeGOT子类；按解析器模板新建节点。
 */
public class NodeFactory {

	public static NodeGOT getNode(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static NodeGOT createNode(String nodeName, String type, String xml) {
		throw new UnsupportedOperationException("skeleton");
	}
}
