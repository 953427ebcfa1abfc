/*
 * Reads Property entries under a node's Properties element, moves a child element next to a
 * sibling, and builds labels for two node kinds from what they reference. The Property lookups
 * match on the text of a named child element, and getPPAttValue builds on getPPAttElement, which
 * builds on getPPAttElementList. The two label methods return an empty string when the reference
 * they follow is missing.
 */
package info.dravedor.got.tool;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * GOT节点XML的属性读取和子节点插入。
 */
public class GOTHelp {

	/**
	 * 节点自己的Property中，子节点attName的文本为attValue的第一个，没有时为null
	 */
	public static Element getPPAttElement(Element node, String attName, String attValue) {
		List<Element> elements = getPPAttElementList(node, attName, attValue);
		return elements.isEmpty() ? null : elements.get(0);
	}

	@SuppressWarnings("unchecked")
	public static List<Element> getPPAttElementList(Element node, String attName, String attValue) {
		List<Element> elements = new ArrayList<Element>();
		// Only direct Property children of the node's direct Properties child are searched, and a
		// node without Properties yields an empty list.
		Element properties = node.element("Properties");
		if (properties != null) {
			for (Element property : (List<Element>) properties.elements("Property")) {
				// elementText returns null when the attName child is absent, so such a Property
				// never matches; attValue itself must not be null.
				if (attValue.equals(property.elementText(attName))) {
					elements.add(property);
				}
			}
		}
		return elements;
	}

	/**
	 * 该Property的Value，没有时为空串
	 */
	public static String getPPAttValue(Element node, String attName, String attValue) {
		Element property = getPPAttElement(node, attName, attValue);
		// Both a missing Property and a Property without a Value element give the empty string.
		String value = property == null ? null : property.elementText("Value");
		return value == null ? "" : value;
	}

	public static Element getProperty(Element node, String propertyName) {
		return GOTDom4jUtils.getProperty(node, propertyName);
	}

	public static List<Element> getListById(List<Element> list, String attName, String attValue) {
		List<Element> elements = new ArrayList<Element>();
		for (Element element : list) {
			// Compares an XML attribute, unlike the Property helpers, which compare child element
			// text.
			if (attValue.equals(element.attributeValue(attName))) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * 把child插到parent中的before之前；before不在parent中时加在最后
	 */
	public static void insertChildBefore(Element parent, Element before, Element child) {
		insert(parent, before, child, 0);
	}

	/**
	 * 把child插到parent中的after之后；after不在parent中时加在最后
	 */
	public static void insertChildAfter(Element parent, Element after, Element child) {
		insert(parent, after, child, 1);
	}

	@SuppressWarnings("unchecked")
	private static void insert(Element parent, Element anchor, Element child, int offset) {
		// Detaching before indexOf means that when child already sits in parent the anchor's index
		// is taken after child's removal, so a move within one parent lands where intended.
		child.detach();
		List<Object> content = parent.content();
		int index = content.indexOf(anchor);
		// Offset 0 puts child at the anchor's index, before it, and 1 after it; e.g. content [a,
		// b, c] with anchor b gives [a, child, b, c] or [a, b, child, c]. An index of -1 appends.
		content.add(index < 0 ? content.size() : index + offset, child);
	}

	/**
	 * 数据源的标签：其Table的标签
	 */
	public static String getFormDataSourceLabel(GOTNode node) throws VTDException {
		GOTProperty table = node.getProperty("Table");
		// An absent or blank Table reference yields no entity, and so an empty label.
		GOTEntity entity = table == null || StringUtils.isBlank(table.getRefEntityId()) ? null
				: GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, table.getRefEntityId());
		return entity == null ? "" : GOTFinalValueHelper.getFinalValue(entity, "Label");
	}

	/**
	 * 索引项的标签：其Field引用的表字段的标签
	 */
	public static String getTableIndexItemLabel(GOTNode node) throws VTDException {
		GOTProperty field = node.getProperty("Field");
		GOTNode tableField = field == null ? null
				: node.getEntity().selectSingleNode(String.format("./TableFields/TableField[@id='%s']", field.getInnerId()));
		return tableField == null ? "" : GOTFinalValueHelper.getFinalValue(tableField, "Label");
	}
}
