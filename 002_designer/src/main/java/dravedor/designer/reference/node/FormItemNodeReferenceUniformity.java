package dravedor.designer.reference.node;

/**
 * 表单项：DataSource引用数据源，Field引用数据源字段，Extends引用数据类型或枚举
 */
public class FormItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormItemNodeReferenceUniformity() {
		refer("DataSource", "FormDataSource");
		refer("Field", "FormDataSourceField");
		refer("Extends", "DataType", "Enum");
	}
}
