package dravedor.erp.layers.obj.datatypes;

/** 客户编码 */
public class DataType_CustomerCode {
	private String value;

	public DataType_CustomerCode() {
	}

	public DataType_CustomerCode(String value) {
		this.value = value;
	}
}
