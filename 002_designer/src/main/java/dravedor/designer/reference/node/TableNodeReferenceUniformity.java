/*
 * The constructor pairs two properties with two different node types through refer.
 */
package dravedor.designer.reference.node;

/**
 * 表：PrimaryIndex引用本表索引，LineNumFilter引用本表字段
 */
public class TableNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableNodeReferenceUniformity() {
		refer("PrimaryIndex", "TableIndex");
		refer("LineNumFilter", "TableField");
	}
}
