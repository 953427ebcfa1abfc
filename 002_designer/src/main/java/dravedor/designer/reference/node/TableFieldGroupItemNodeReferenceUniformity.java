/*
 * One refer call pairs a single property with one node type.
 */
package dravedor.designer.reference.node;

/**
 * 表字段分组项：Field引用本表字段
 */
public class TableFieldGroupItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableFieldGroupItemNodeReferenceUniformity() {
		refer("Field", "TableField");
	}
}
