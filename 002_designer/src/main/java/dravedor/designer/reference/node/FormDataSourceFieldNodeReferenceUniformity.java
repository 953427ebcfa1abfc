/*
 * Restricts Field to TableField targets; the data source check separately compares which table the
 * field belongs to.
 */
package dravedor.designer.reference.node;

/**
 * 数据源字段：Field引用表字段
 */
public class FormDataSourceFieldNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormDataSourceFieldNodeReferenceUniformity() {
		refer("Field", "TableField");
	}
}
