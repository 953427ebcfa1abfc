package demo.crm.layers.app.tables.base;

/** 客户拜访 */
public class BaseVisit {
	public static final String _Customer = "Customer";
	public static final String _VisitType = "VisitType";
	public static final String _VisitDate = "VisitDate";
	public static final String _Contact = "Contact";
	public static final String _Note = "Note";

	private String customer;
	private int visitType;
	private java.sql.Date visitDate;
	private dravedor.erp.layers.iny.datatypes.DataType_ContactInfo contact;
	private String note;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public int getVisitType() {
		return visitType;
	}

	public void setVisitType(int visitType) {
		this.visitType = visitType;
	}

	public java.sql.Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(java.sql.Date visitDate) {
		this.visitDate = visitDate;
	}

	public dravedor.erp.layers.iny.datatypes.DataType_ContactInfo getContact() {
		return contact;
	}

	public void setContact(dravedor.erp.layers.iny.datatypes.DataType_ContactInfo contact) {
		this.contact = contact;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
