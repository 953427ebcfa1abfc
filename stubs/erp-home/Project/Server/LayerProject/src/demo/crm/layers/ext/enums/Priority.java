package demo.crm.layers.ext.enums;

/** 优先级 */
public class Priority {
	public static final int Low = 0;
	public static final int High = 1;
}
