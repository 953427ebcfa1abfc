/*
 * Sets up the shared check so RefDataType accepts only a DataType target; other properties skip
 * the type test.
 */
package dravedor.designer.reference.node;

/**
 * 数据类型数组项：RefDataType引用数据类型
 */
public class DataTypeArrayItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public DataTypeArrayItemNodeReferenceUniformity() {
		refer("RefDataType", "DataType");
	}
}
