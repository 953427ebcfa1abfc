package dravedor.gdt.designer.utils;

/**
 * 属性引用验证器
 * 
 */
public interface PropertyReferenceValidator {

	/**
	 * 执行验证
	 * 
	 * @return 成功返回true，否则返回false
	 */
	boolean validate();
}
