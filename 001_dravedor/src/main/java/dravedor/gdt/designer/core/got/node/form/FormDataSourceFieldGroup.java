/*
 * Field node inside a form's table field group; it reports FieldGroup as not editable and leaves
 * every other property to the inherited rule.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.toolsgot.Macros;

/**
 * 
 * @ClassName FormDataSourceFieldGroup
 * @Description 表单的表字段分组中的字段，不能编辑FieldGroup属性。
 */
public class FormDataSourceFieldGroup extends Inner {
	
	@Override
	public String allowPropertyEdit(String propertyName) {
		if (propertyName.equals("FieldGroup")) {
			return Macros.INFO_FALSE;
		}
		return super.allowPropertyEdit(propertyName);
	}
	
}
