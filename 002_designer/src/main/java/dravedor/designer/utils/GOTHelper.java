/*
 * Static helpers for GOT entity XML. Property lookups pass straight to GOTDom4jUtils, entities
 * come from the GOTManager registered in ObjectContainer, and property paths join a node's entity
 * XPath with a Property name predicate.
 */
package dravedor.designer.utils;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.service.node.GOTProperty;

import com.ximpleware.NavException;

import org.dom4j.Element;

public final class GOTHelper {

	private GOTHelper() {
	}

	public static Element getProperty(Element node, String name) {
		return GOTDom4jUtils.getProperty(node, name);
	}

	public static String getPropertyValue(Element node, String name) {
		return GOTDom4jUtils.getPropertyValue(node, name);
	}

	/**
	 * 按id取DataType（或Table）实体
	 */
	public static Element getDataType(String id) {
		// The GOTManager is looked up in ObjectContainer on every call rather than held in a
		// field, so the instance registered at call time is used.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(id);
	}

	/**
	 * 节点所属的实体，即最上层节点
	 */
	public static Element getEntityElement(Element element) {
		// dom4j gives no parent for a document's root element or a detached element, so the loop
		// stops there. An element that is already top-level comes back unchanged.
		while (element.getParent() != null) {
			element = element.getParent();
		}
		return element;
	}

	/**
	 * 实体内Property的XPath，vtd和dom4j在实体上都可用，如/Table[@id='1']/TableFields/TableField[@id='2']/Properties/Property[Name='Label']
	 */
	public static String getPropertyPath(GOTProperty property) {
		try {
			return property.getGOTNode().getEntityXPath() + "/Properties/Property[Name='" + property.getName() + "']";
		} catch (NavException e) {
			// NavException is checked, so it is rewrapped unchecked to keep it out of this
			// method's signature and its callers.
			throw new RuntimeException("获取Property路径错误", e);
		}
	}
}
