/*
 * Collects the node findings for one entity id in a list that only grows. getNodeResults hands out
 * that live list, so callers that add to it change this result.
 */
package dravedor.designer.reference.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个实体的引用检查结果
 */
public class ReferenceUniformityResult {
	private final String entityId;
	private final List<NodeReferenceResult> nodeResults = new ArrayList<NodeReferenceResult>();

	public ReferenceUniformityResult(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public List<NodeReferenceResult> getNodeResults() {
		return nodeResults;
	}

	public void addNodeResult(NodeReferenceResult nodeResult) {
		nodeResults.add(nodeResult);
	}

	/**
	 * 复制传入列表的内容，调用方之后可以清空该列表
	 */
	public void addNodeResults(List<NodeReferenceResult> results) {
		nodeResults.addAll(results);
	}
}
