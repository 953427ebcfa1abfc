/*
 * One refer call pairs a property with the node type of the same name.
 */
package dravedor.designer.reference.node;

/**
 * 表关联：Table引用表
 */
public class TableRelationNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableRelationNodeReferenceUniformity() {
		refer("Table", "Table");
	}
}
