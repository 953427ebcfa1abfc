package dravedor.designer.reference;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.node.INodeReferenceUniformity;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;

import java.util.List;

/**
 * 引用一致性检查辅助类, 实现所有的检查都在其中实现, 并返回检查的结果
 */
public abstract class AbstractReferenceUniformityHelp {

	/**
	 * 引用判断
	 * 
	 * @param node
	 *            检查节点
	 * @param property
	 *            检查属性
	 * @param referenceNode
	 *            对应引用实体
	 * @return 0 引用一致, 1 类型不一致, 2 属性的值不一致, 3 字符串的长度不一致, 4 小数位数不一致
	 */
	protected int hasReferenceCorrect(Node node, Property property, Node referenceNode) {
		// The strategy is picked by the type of the checking node, not of the referenced node. The
		// code it returns follows the 0 to 4 scale above.
		INodeReferenceUniformity nodeUniformity = NodeReferenceUniformityFactory.getINodeReferenceUniformity(node.getNodeType());
		return nodeUniformity.referenceUniformityCheck(node, property, referenceNode);
	}

	/**
	 * 检查一个节点
	 * 
	 * @param node
	 *            节点
	 * @param entitys
	 *            所有实体的定义
	 * @return 返回不一致性检查结果
	 */
	protected List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys) {
		INodeReferenceUniformity nodeUniformity = NodeReferenceUniformityFactory.getINodeReferenceUniformity(node.getNodeType());
		return nodeUniformity.checkNode(node, entitys);
	}

	/**
	 * 检查所有的节点
	 * 
	 * @return 不一致性检查结果
	 */
	public abstract List<ReferenceUniformityResult> referenceUniformityCheck();

	/**
	 * 查找实体
	 * 
	 * @param entityId
	 *            实体的 id
	 * @return 当前实体
	 */
	protected IEntity findEntityById(List<IEntity> entitys, String entityId) {
		// Returns the first entity whose id matches, or null if none does. entityId must not be
		// null because equals is called on it.
		for (IEntity entity : entitys) {
			if (entityId.equals(entity.getId())) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 从一个实体内查找节点
	 * 
	 * @param entity
	 *            实体
	 * @param nodeId
	 *            节点 id
	 * @return 一个节点
	 */
	protected Node findNodeById(IEntity entity, String nodeId) {
		// Follows the same rule as findEntityById: the first node with a matching id, or null if
		// the entity has none.
		for (Node node : entity.getNodes()) {
			if (nodeId.equals(node.getId())) {
				return node;
			}
		}
		return null;
	}
}
