/*
 * Decides whether a model node appears in the tree and which label it gets, for both model node
 * objects and raw XML elements. Each pair of public overloads reads the same values from its input
 * and passes them to one shared private rule. Both kinds of node therefore follow identical
 * visibility and labeling logic.
 */
package info.dravedor.got.ui;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.tool.RightKeyMethod;
import info.dravedor.got.util.GOTUtil;
import info.dravedor.got.util.TreeUIUtil;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 树节点的显示规则和显示文字。
 */
public class LoadXML {

	/**
	 * 点分隔名称的末尾count段
	 */
	public static String fmt(String name, int count) {
		return RightKeyMethod.fmt(name, count);
	}

	/**
	 * fixVisible="false"的节点不显示；visible="false"的节点只在创建它的层中显示
	 */
	public static boolean nodeShowRule(GOTNode node) {
		return showRule(node.getAttributeValue("fixVisible"), node.getAttributeValue("visible"), node.getCreatedLayer());
	}

	/**
	 * An XML element named Properties is always hidden, before the attribute rule is checked.
	 */
	public static boolean nodeShowRule(Element node) {
		if ("Properties".equals(node.getName())) {
			return false;
		}
		return showRule(node.attributeValue("fixVisible"), node.attributeValue("visible"), node.attributeValue("createdLayer"));
	}

	private static boolean showRule(String fixVisible, String visible, String createdLayer) {
		if ("false".equals(fixVisible)) {
			return false;
		}
		// Objects.equals counts two nulls as equal. A hidden node with no creating layer therefore
		// still shows while no layer is current.
		return !"false".equals(visible)
				|| Objects.equals(createdLayer, ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
	}

	/**
	 * 节点文字：实体为名称(关闭"前缀"时去掉名称空间)；内部节点为名称(打开"文本"时加上type)；无名称的分支节点为去掉父节点类型前缀的节点类型，如FormDataSourceFields为Fields
	 */
	public static String nodeText(GOTNode node) {
		GOTNode parent = node.getParent();
		return text(node.getName(), node.getNodeType(), node.getAttributeValue("type"), parent == null ? null : parent.getNodeType());
	}

	public static String nodeText(Element node) {
		Element parent = node.getParent();
		return text(node.attributeValue("name"), node.getName(), node.attributeValue("type"), parent == null ? null : parent.getName());
	}

	private static String text(String name, String nodeType, String type, String parentType) {
		if (StringUtils.isBlank(name)) {
			// Example: node type FormDataSourceFields under parent type FormDataSource yields
			// Fields. The length check stops a node whose type equals its parent's type from
			// getting an empty label.
			if (parentType != null && nodeType.startsWith(parentType) && nodeType.length() > parentType.length()) {
				return nodeType.substring(parentType.length());
			}
			return nodeType;
		}
		// A node with no parent, or under a UI node, counts as an entity here. Its label depends
		// only on the prefix switch, and for example a dotted name keeps just its last segment
		// when the switch is off.
		if (parentType == null || TreeUIUtil.isUINode(parentType)) {
			return GOTUtil.button_pre ? name : fmt(name, 1);
		}
		// A type of Default, or a blank type, is never appended, even when the text switch is on.
		if (GOTUtil.button_text && StringUtils.isNotBlank(type) && !"Default".equals(type)) {
			return name + " : " + type;
		}
		return name;
	}
}
