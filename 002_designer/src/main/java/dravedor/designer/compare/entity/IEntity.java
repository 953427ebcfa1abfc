/*
 * Parsed entity view: root id, flattened node list and root node.
 */
package dravedor.designer.compare.entity;

import java.util.List;

/**
 * 解析后的实体，供引用一致性检查比较
 */
public interface IEntity {

	String getId();

	/**
	 * 实体的全部节点（含根节点），按文档顺序平铺
	 */
	List<Node> getNodes();

	Node findRootNode();
}
