package demo.crm.sms.layers.plg.tables.base;

/** 短信记录 */
public class BaseSmsLog {
	public static final String _Customer = "Customer";
	public static final String _Mobile = "Mobile";
	public static final String _SentTime = "SentTime";
	public static final String _Content = "Content";

	private String customer;
	private String mobile;
	private java.sql.Timestamp sentTime;
	private String content;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public java.sql.Timestamp getSentTime() {
		return sentTime;
	}

	public void setSentTime(java.sql.Timestamp sentTime) {
		this.sentTime = sentTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
