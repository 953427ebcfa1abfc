/*
 * Lists the kinds of reference problem, each with the label that NodeReferenceResult.getMessage
 * places before the target id.
 */
package dravedor.designer.reference.result;

/**
 * 引用一致性检查发现的问题类型
 */
public enum ResultType {
	ReferenceInnerNodeNonExistent("引用的内部节点不存在"),
	ReferenceInnerNodeTypeMismatching("引用的内部节点类型不一致"),
	PropertyValueMismatching("属性的值与引用节点不一致"),
	ReferenceEntityNonExistent("引用的实体不存在"),
	ReferenceEntityTypeMismatching("引用的实体类型不一致"),
	StringSizeMismatching("字符串长度不一致"),
	NumOfDecimalsMismatching("小数位数不一致"),
	ReferenceEntityInnerNodeNonExistent("引用实体的内部节点不存在"),
	ReferenceEntityInnerNodeTypeMismatching("引用实体的内部节点类型不一致");

	private final String label;

	ResultType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
