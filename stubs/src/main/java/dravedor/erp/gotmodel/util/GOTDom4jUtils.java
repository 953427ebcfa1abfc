/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads and writes the parts of a GOT
 * node's dom4j element: its Properties/Property (Name, Value; innerid, refentityid, refinnerid), its layer
 * attributes, and the namespace of an id ("<namespace>.<id>" for the entities of solutions and plug-ins).
 */
package dravedor.erp.gotmodel.util;

import org.dom4j.Element;

public final class GOTDom4jUtils {

	private GOTDom4jUtils() {
	}

	/** The node's own Property of that name, or null. */
	public static Element getProperty(Element node, String name) {
		Element properties = node.element("Properties");
		if (properties != null) {
			for (Object property : properties.elements("Property")) {
				if (name.equals(((Element) property).elementText("Name"))) {
					return (Element) property;
				}
			}
		}
		return null;
	}

	/** The Value of the node's Property of that name, or null when it has none. */
	public static String getPropertyValue(Element node, String name) {
		Element property = getProperty(node, name);
		return property == null ? null : property.elementText("Value");
	}

	public static void setPropertyValue(Element node, String name, String value) {
		Element property = property(node, name);
		Element valueElement = property.element("Value");
		(valueElement == null ? property.addElement("Value") : valueElement).setText(value);
	}

	public static void setPropertyRefEntityId(Element node, String name, String refEntityId) {
		property(node, name).addAttribute("refentityid", refEntityId);
	}

	public static void setPropertyRefInnerId(Element node, String name, String refInnerId) {
		property(node, name).addAttribute("refinnerid", refInnerId);
	}

	/** The Property of that name, added when the node has none. */
	private static Element property(Element node, String name) {
		Element property = getProperty(node, name);
		if (property == null) {
			Element properties = node.element("Properties");
			property = (properties == null ? node.addElement("Properties") : properties).addElement("Property");
			property.addElement("Name").setText(name);
			property.addElement("Value");
		}
		return property;
	}

	public static String getCreatedLayer(Element node) {
		return node.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element node) {
		return node.attributeValue("modifiedLayer");
	}

	/** Whether the id carries a namespace, e.g. demo.crm.30500001. */
	public static boolean isNamespaceId(String id) {
		return id != null && id.contains(".");
	}

	/** The namespace of an id, e.g. demo.crm for demo.crm.30500001; null when it has none. */
	public static String getNamespaceById(String id) {
		return isNamespaceId(id) ? id.substring(0, id.lastIndexOf('.')) : null;
	}
}
