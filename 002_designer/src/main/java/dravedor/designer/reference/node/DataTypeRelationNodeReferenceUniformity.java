/*
 * Registers four reference properties with their allowed target types. Any other property of this
 * node passes the type test and faces only the name and size checks.
 */
package dravedor.designer.reference.node;

/**
 * 数据类型的关联：Table引用表，Field、FilterField引用表字段，RefMenuItem引用菜单项
 */
public class DataTypeRelationNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public DataTypeRelationNodeReferenceUniformity() {
		refer("Table", "Table");
		refer("Field", "TableField");
		refer("FilterField", "TableField");
		refer("RefMenuItem", "MenuItem");
	}
}
