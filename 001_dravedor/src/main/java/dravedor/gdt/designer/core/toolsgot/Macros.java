/*
 * String constants for check and operation results: the literal true and false flags, and short
 * Chinese messages for success, failure, changed or unchanged values, and invalid, non-unique or
 * empty values.
 */
package dravedor.gdt.designer.core.toolsgot;

/**
 * 校验和操作结果的文字常量。
 */
public class Macros {

	public static final String INFO_TRUE = "true";

	public static final String INFO_FALSE = "false";

	public static final String INFO_OPR_SUCCESS = "成功";

	public static final String INFO_OPR_FAIL = "操作失败";

	public static final String INFO_VALUE_MODIFIEDSUCCESS = "修改成功";

	public static final String INFO_VALUE_NOTCHANGED = "值未改变";

	public static final String ERROR_VALUE_UNLAWFUL = "值不合法";

	public static final String ERROR_VALUE_NONUNIQUE = "值不唯一";

	public static final String ERROR_PROPERTIES_NULL = "不能为空";
}
