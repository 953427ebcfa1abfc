/*
 * Holds one finding for one property of one node. The node id, property name and problem type are
 * fixed at construction, while the three reference ids are set afterwards as each finding needs
 * them and are used by getMessage.
 */
package dravedor.designer.reference.result;

/**
 * 一个节点的一个Property的引用检查结果
 */
public class NodeReferenceResult {
	private final String nodeId;
	private final String propertyName;
	private final ResultType resultType;
	/** 本实体内引用的节点id（innerid） */
	private String referenceInnerId;
	/** 引用的实体id（refentityid） */
	private String referenceEntityId;
	/** 引用实体的内部节点id（refinnerid） */
	private String referenceEntityInnerId;

	public NodeReferenceResult(String nodeId, String propertyName, ResultType resultType) {
		this.nodeId = nodeId;
		this.propertyName = propertyName;
		this.resultType = resultType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public String getReferenceInnerId() {
		return referenceInnerId;
	}

	public void setReferenceInnerId(String referenceInnerId) {
		this.referenceInnerId = referenceInnerId;
	}

	public String getReferenceEntityId() {
		return referenceEntityId;
	}

	public void setReferenceEntityId(String referenceEntityId) {
		this.referenceEntityId = referenceEntityId;
	}

	public String getReferenceEntityInnerId() {
		return referenceEntityInnerId;
	}

	public void setReferenceEntityInnerId(String referenceEntityInnerId) {
		this.referenceEntityInnerId = referenceEntityInnerId;
	}

	/**
	 * 错误列表中的说明，如“引用实体的内部节点不存在：30200001/20001”
	 */
	public String getMessage() {
		// Prefers the in-entity id. Otherwise it uses the entity id, joined to the inner id with a
		// slash when that is set. With only an entity id E the target is E; with nothing set, the
		// text ends in null.
		String target = referenceInnerId != null ? referenceInnerId
				: referenceEntityInnerId == null ? referenceEntityId : referenceEntityId + "/" + referenceEntityInnerId;
		return resultType.getLabel() + "：" + target;
	}
}
