// SKELETON
package info.dravedor.got.tool;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTNode;

import java.util.List;

import org.dom4j.Element;

/**
 * GOT节点XML的属性读取和子节点插入。
 */
public class GOTHelp {

	public static Element getPPAttElement(Element node, String attName, String attValue) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<Element> getPPAttElementList(Element node, String attName, String attValue) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getPPAttValue(Element node, String attName, String attValue) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getProperty(Element node, String propertyName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<Element> getListById(List<Element> list, String attName, String attValue) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void insertChildBefore(Element parent, Element before, Element child) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void insertChildAfter(Element parent, Element after, Element child) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getFormDataSourceLabel(GOTNode node) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getTableIndexItemLabel(GOTNode node) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}
}
