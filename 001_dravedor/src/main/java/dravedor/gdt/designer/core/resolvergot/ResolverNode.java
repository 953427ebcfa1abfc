// SKELETON
package dravedor.gdt.designer.core.resolvergot;

import java.util.List;

import org.dom4j.Element;

/**
 * 解析器(resolver)中一种节点类型的定义：Info、属性(Attribute)、Property、子节点和模板。
 */
public class ResolverNode {

	public static ResolverNode getNode(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Element getNode() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getName() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getInfoValue(String infoName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getAttributeValue(String attributeName, String field) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getPropertyValue(String propertyName, String field) {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<Element> getAttributes() {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<Element> getProperties() {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<ResolverNode> getChildNodes() {
		throw new UnsupportedOperationException("skeleton");
	}
}
