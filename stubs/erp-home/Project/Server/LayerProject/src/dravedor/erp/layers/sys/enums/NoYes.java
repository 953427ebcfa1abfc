package dravedor.erp.layers.sys.enums;

/** 是否 */
public class NoYes {
	public static final int No = 0;
	public static final int Yes = 1;
}
