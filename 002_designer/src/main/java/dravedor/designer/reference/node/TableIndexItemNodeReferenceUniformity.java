/*
 * Two refer calls in the constructor pair each of two properties with one node type.
 */
package dravedor.designer.reference.node;

/**
 * 索引项：Field引用本表字段，ArrayItem引用组件字段的数组项
 */
public class TableIndexItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableIndexItemNodeReferenceUniformity() {
		refer("Field", "TableField");
		refer("ArrayItem", "DataTypeArrayItem");
	}
}
