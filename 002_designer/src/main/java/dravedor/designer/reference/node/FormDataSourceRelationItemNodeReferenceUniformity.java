/*
 * Sets up the inherited reference check by pairing each of two properties with one node type
 * through refer.
 */
package dravedor.designer.reference.node;

/**
 * 数据源关联项：Field、ParentField引用表字段
 */
public class FormDataSourceRelationItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormDataSourceRelationItemNodeReferenceUniformity() {
		refer("Field", "TableField");
		refer("ParentField", "TableField");
	}
}
