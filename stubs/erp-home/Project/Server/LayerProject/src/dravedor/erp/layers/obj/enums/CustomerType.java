package dravedor.erp.layers.obj.enums;

/** 客户类型 */
public class CustomerType {
	public static final int Person = 0;
	public static final int Company = 1;
}
