/*
 * Table field node of a form data source; it makes the Field property read-only and replaces the
 * inherited doAfterInsert with an empty body.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.toolsgot.Macros;

/**
 * 
 * @ClassName FormDataSourceField
 * @Description 表单数据源的表字段,不能编辑Field属性。
 */
public class FormDataSourceField extends Inner {
	
	@Override
	public String allowPropertyEdit(String propertyName) {
		if (propertyName.equals("Field")) {
			return Macros.INFO_FALSE;
		}
		return super.allowPropertyEdit(propertyName);
	}
	
	@Override
	public void doAfterInsert() {
		
	}

}
