/*
 * Three static flags shared by code that reads or toggles the view switches.
 */
package info.dravedor.got.util;

/**
 * 视图开关"标签""前缀""文本"的状态(作为首选项保存)。
 */
public class GOTUtil {

	public static boolean button_label;

	public static boolean button_pre;

	public static boolean button_text;
}
