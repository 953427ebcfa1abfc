package dravedor.erp.layers.ent.tables.base;

/** 客户 */
public class BaseCustomer extends dravedor.erp.layers.obj.tables.Customer {
	public static final String _Phone = "Phone";

	private String phone;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
