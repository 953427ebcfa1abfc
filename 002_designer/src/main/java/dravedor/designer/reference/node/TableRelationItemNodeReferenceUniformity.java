/*
 * Two refer calls pair two properties with the same node type.
 */
package dravedor.designer.reference.node;

/**
 * 表关联项：Field引用本表字段，RelatedField引用关联表的字段
 */
public class TableRelationItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableRelationItemNodeReferenceUniformity() {
		refer("Field", "TableField");
		refer("RelatedField", "TableField");
	}
}
