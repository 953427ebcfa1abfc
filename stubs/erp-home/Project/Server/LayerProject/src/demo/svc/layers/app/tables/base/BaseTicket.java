package demo.svc.layers.app.tables.base;

/** 服务工单 */
public class BaseTicket {
	public static final String _Title = "Title";
	public static final String _Customer = "Customer";
	public static final String _State = "State";

	private String title;
	private String customer;
	private int state;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
