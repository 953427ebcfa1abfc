package demo.crm.layers.plg.tables.base;

/** 客户拜访 */
public class BaseVisit extends demo.crm.layers.app.tables.Visit {
	public static final String _SmsSent = "SmsSent";

	private int smsSent;

	public int getSmsSent() {
		return smsSent;
	}

	public void setSmsSent(int smsSent) {
		this.smsSent = smsSent;
	}
}
