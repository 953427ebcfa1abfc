/*
 * Builds the string id of a tree node from the entity id plus an xpath. The GOTNode overload takes
 * the xpath from the node, and the Element overload builds it itself.
 */
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTNode;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 树节点的唯一标识：实体为实体id，内部节点为实体id加节点在实体中的xpath(与GOTNode.getEntityXPath相同)。
 */
public class NumCore {

	public static String getTreeItemId(GOTNode node) {
		String entityId = node.getEntity().getId();
		String xpath = node.getEntityXPath();
		// The entity node's own xpath is ".", which maps to the bare entity id.
		return ".".equals(xpath) ? entityId : entityId + xpath;
	}

	public static String getTreeItemId(Element entity, Element node) {
		String entityId = entity.attributeValue("id");
		if (node == entity || node.getParent() == null) {
			return entityId;
		}
		StringBuilder xpath = new StringBuilder();
		// Walks from node up through the entity itself, stopping at the entity's parent, and
		// prepends one step each time. A step uses the id if present, else the name, else no
		// predicate. For field id 1 under TableFields in Table 400001 the result is
		// "400001/Table[@id='400001']/TableFields/TableField[@id='1']".
		for (Element element = node; element != entity.getParent(); element = element.getParent()) {
			StringBuilder step = new StringBuilder("/").append(element.getName());
			if (StringUtils.isNotBlank(element.attributeValue("id"))) {
				step.append("[@id='").append(element.attributeValue("id")).append("']");
			} else if (StringUtils.isNotBlank(element.attributeValue("name"))) {
				step.append("[@name='").append(element.attributeValue("name")).append("']");
			}
			xpath.insert(0, step);
		}
		return entityId + xpath;
	}
}
