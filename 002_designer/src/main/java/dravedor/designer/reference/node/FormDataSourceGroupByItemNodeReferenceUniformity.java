/*
 * Registers four reference properties. The aggregation item subclass inherits this constructor, so
 * changing these entries also changes its checks.
 */
package dravedor.designer.reference.node;

/**
 * 分组项：Field、UnionField引用表字段，ArrayItem引用数组项，UnionSource引用本表单数据源
 */
public class FormDataSourceGroupByItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormDataSourceGroupByItemNodeReferenceUniformity() {
		refer("Field", "TableField");
		refer("UnionField", "TableField");
		refer("ArrayItem", "DataTypeArrayItem");
		refer("UnionSource", "FormDataSource");
	}
}
