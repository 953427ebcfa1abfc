/*
 * Restricts Field to TableField targets, so a TableField value may also take the form name.item.
 */
package dravedor.designer.reference.node;

/**
 * 数据类型关联项：Field引用关联表的字段
 */
public class DataTypeRelationItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public DataTypeRelationItemNodeReferenceUniformity() {
		refer("Field", "TableField");
	}
}
