package dravedor.erp.layers.obj.tables.base;

/** 客户 */
public class BaseCustomer {
	public static final String _Code = "Code";
	public static final String _Name = "Name";
	public static final String _Type = "Type";
	public static final String _Blocked = "Blocked";
	public static final String _CreditLimit = "CreditLimit";

	private String code;
	private String name;
	private int type;
	private int blocked;
	private java.math.BigDecimal creditLimit;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getBlocked() {
		return blocked;
	}

	public void setBlocked(int blocked) {
		this.blocked = blocked;
	}

	public java.math.BigDecimal getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(java.math.BigDecimal creditLimit) {
		this.creditLimit = creditLimit;
	}
}
