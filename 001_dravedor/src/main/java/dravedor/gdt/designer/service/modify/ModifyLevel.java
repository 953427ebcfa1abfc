package dravedor.gdt.designer.service.modify;

/**
 * 风险级别
 */
public enum ModifyLevel {
	/**
	 * 必须处理，不处理合并后不可用
	 */
	Must,
	/**
	 * 可以选择处理
	 */
	Choice,
	/**
	 * 不允许处理，由于处理后会把客户修改的内容给覆盖掉
	 */
	Cannot,
	/**
	 * 通知信息，不允许进行任何处理
	 */
	Notify
}
