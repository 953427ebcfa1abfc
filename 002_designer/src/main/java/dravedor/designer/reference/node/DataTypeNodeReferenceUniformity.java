/*
 * Lets Extends target a DataType or an Enum; unregistered properties skip the type test.
 */
package dravedor.designer.reference.node;

/**
 * 数据类型：Extends引用数据类型或枚举
 */
public class DataTypeNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public DataTypeNodeReferenceUniformity() {
		refer("Extends", "DataType", "Enum");
	}
}
