package demo.crm.layers.app.enums;

/** 拜访方式 */
public class VisitType {
	public static final int Call = 0;
	public static final int Onsite = 1;
}
