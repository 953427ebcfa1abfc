package dravedor.erp.layers.sys.datatypes;

/** 名称 */
public class DataType_Name {
	private String value;

	public DataType_Name() {
	}

	public DataType_Name(String value) {
		this.value = value;
	}
}
