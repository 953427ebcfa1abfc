/*
 * Pairs four properties with node types through the inherited refer, and two of them share the
 * same type.
 */
package dravedor.designer.reference.node;

/**
 * 表单项：DataSource引用数据源，Field引用数据源字段，Extends、Component引用表字段
 */
public class FormItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormItemNodeReferenceUniformity() {
		refer("DataSource", "FormDataSource");
		refer("Field", "FormDataSourceField");
		refer("Extends", "TableField");
		refer("Component", "TableField");
	}
}
