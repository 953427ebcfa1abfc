package dravedor.erp.layers.iny.enums;

/** 区域 */
public class Region {
	public static final int North = 0;
	public static final int South = 1;
}
