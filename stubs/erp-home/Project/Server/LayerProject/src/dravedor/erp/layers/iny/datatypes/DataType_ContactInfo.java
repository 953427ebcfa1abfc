package dravedor.erp.layers.iny.datatypes;

/** 联系方式 */
public class DataType_ContactInfo {
	private String value;
	private String phone;
	private String mobile;

	public DataType_ContactInfo() {
	}

	public DataType_ContactInfo(String value) {
		this.value = value;
	}
}
