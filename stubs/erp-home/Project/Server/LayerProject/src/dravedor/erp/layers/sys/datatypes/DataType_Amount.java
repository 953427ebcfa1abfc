package dravedor.erp.layers.sys.datatypes;

/** 金额 */
public class DataType_Amount {
	private String value;

	public DataType_Amount() {
	}

	public DataType_Amount(String value) {
		this.value = value;
	}
}
