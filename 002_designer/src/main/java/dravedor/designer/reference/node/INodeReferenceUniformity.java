package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;

import java.util.List;

/**
 * 一种节点类型的引用一致性检查，实现类名为 节点类型 + NodeReferenceUniformity
 */
public interface INodeReferenceUniformity {

	/**
	 * 检查节点的一个引用属性与其引用的节点
	 * 
	 * @return 0 引用一致, 1 类型不一致, 2 属性的值不一致, 3 字符串的长度不一致, 4 小数位数不一致
	 */
	int referenceUniformityCheck(Node node, Property property, Node referenced);

	/**
	 * 整个节点的检查
	 * 
	 * @param entitys
	 *            所有实体
	 */
	List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys);
}
