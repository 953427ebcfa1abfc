// SKELETON
package dravedor.gdt.designer.core.toolsgot;

import java.util.List;

import org.dom4j.Element;

/**
 * GOT节点XML的创建和修改，以及新表自动字段、索引和字段组项的模板。
 */
public class GOTXMLHelper {

	public static Element createElement(String name) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element createElementByXMLString(String xml) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void deleteNode(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setProperty(Element node, String propertyName, String value, boolean create) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<Element> getAutoTableFields() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getAutoTableField(String name) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getAutoRecIdxTableIndex() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<Element> getAutoTableFieldGroupItems() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getCreatedSessionId() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getModifiedSessionId() {
		throw new UnsupportedOperationException("skeleton");
	}
}
