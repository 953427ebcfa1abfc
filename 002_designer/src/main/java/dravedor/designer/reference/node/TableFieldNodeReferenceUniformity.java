/*
 * One refer call pairs a property with two node types, the same pairing the report field check
 * makes.
 */
package dravedor.designer.reference.node;

/**
 * 表字段：Extends引用数据类型或枚举
 */
public class TableFieldNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public TableFieldNodeReferenceUniformity() {
		refer("Extends", "DataType", "Enum");
	}
}
