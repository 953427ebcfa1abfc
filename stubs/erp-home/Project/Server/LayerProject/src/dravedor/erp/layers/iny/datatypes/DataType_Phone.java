package dravedor.erp.layers.iny.datatypes;

/** 电话 */
public class DataType_Phone {
	private String value;

	public DataType_Phone() {
	}

	public DataType_Phone(String value) {
		this.value = value;
	}
}
