/*
 * Maps SWT tree items back to GOT model nodes through the "elementEntityId" and "id" data stored
 * on each item. The entity is fetched by id, and the part of the item id after the entity id is
 * used as an xpath inside that entity.
 */
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.model.GotXmlDto;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/**
 * 树节点与GOT节点之间的转换。
 */
public class TreeUIUtil {

	// 树中固定的分组节点，没有对应的GOT节点
	private static final List<String> UI_NODES = Arrays.asList("GOT", "DataDictionary", "Enums", "DataTypes", "Tables",
			"Menus", "MenuItems", "Forms", "Reports", "Classes");

	public static boolean isUINode(String itemName) {
		return UI_NODES.contains(itemName);
	}

	/**
	 * 树节点对应的GOT节点(未保存的修改优先)；分组节点和"loading..."占位节点为null
	 */
	public static GOTNode getCurrentElement2(TreeItem item) {
		if (item == null || item.isDisposed() || item.getData("elementEntityId") == null) {
			return null;
		}
		// A missing entity makes getNode return null.
		return getNode(GotXmlDto.getInstance().getEntityById(item.getData("elementEntityId").toString()), item);
	}

	/**
	 * 同getCurrentElement2，节点与parentNode同属一个实体时在该实体中查找
	 */
	public static GOTNode getCurrentNode(GOTNode parentNode, TreeItem item) {
		// When the item belongs to the same entity as parentNode, the parent's entity object is
		// reused instead of being fetched from GotXmlDto.
		if (parentNode != null && item.getData("elementEntityId") != null
				&& item.getData("elementEntityId").equals(parentNode.getEntity().getId())) {
			return getNode(parentNode.getEntity(), item);
		}
		return getCurrentElement2(item);
	}

	// 树节点的id为实体id加节点的xpath(见NumCore)；id重复的节点(错误列表的重复节点)按其在同id的兄弟树节点中的位置取
	private static GOTNode getNode(GOTEntity entity, TreeItem item) {
		if (entity == null) {
			return null;
		}
		String id = String.valueOf(item.getData("id"));
		if (id.equals(entity.getId())) {
			return entity;
		}
		// Strips the entity id prefix. For "400001/Table[@id='400001']/TableFields" this leaves
		// the xpath "/Table[@id='400001']/TableFields".
		List<GOTNode> nodes = entity.selectNodes(id.substring(entity.getId().length()));
		int index = 0;
		// Siblings are scanned only when the xpath matches several nodes. index counts the earlier
		// siblings with the same id, so the third duplicate takes nodes.get(2).
		for (TreeItem sibling : nodes.size() > 1 && item.getParentItem() != null ? item.getParentItem().getItems() : new TreeItem[0]) {
			if (sibling == item) {
				break;
			}
			index += id.equals(sibling.getData("id")) ? 1 : 0;
		}
		// The index is capped at the last match; no match gives null.
		return nodes.isEmpty() ? null : nodes.get(Math.min(index, nodes.size() - 1));
	}
}
