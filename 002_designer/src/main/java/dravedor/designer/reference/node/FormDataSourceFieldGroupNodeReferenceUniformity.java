/*
 * Accepts either a TableFieldGroup or a TableIndex as the FieldGroup target; any other type
 * returns code 1.
 */
package dravedor.designer.reference.node;

/**
 * 数据源字段分组：FieldGroup引用表字段分组或索引
 */
public class FormDataSourceFieldGroupNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormDataSourceFieldGroupNodeReferenceUniformity() {
		refer("FieldGroup", "TableFieldGroup", "TableIndex");
	}
}
