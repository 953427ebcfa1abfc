package dravedor.designer.reference.result;

/**
 * 引用一致性检查发现的问题类型
 */
public enum ResultType {
	/** 引用的内部节点不存在 */
	ReferenceInnerNodeNonExistent,
	/** 引用的内部节点类型不一致 */
	ReferenceInnerNodeTypeMismatching,
	/** 属性的值与引用节点不一致 */
	PropertyValueMismatching,
	/** 引用的实体不存在 */
	ReferenceEntityNonExistent,
	/** 引用的实体类型不一致 */
	ReferenceEntityTypeMismatching,
	/** 字符串长度不一致 */
	StringSizeMismatching,
	/** 小数位数不一致 */
	NumOfDecimalsMismatching,
	/** 引用实体的内部节点不存在 */
	ReferenceEntityInnerNodeNonExistent,
	/** 引用实体的内部节点类型不一致 */
	ReferenceEntityInnerNodeTypeMismatching
}
