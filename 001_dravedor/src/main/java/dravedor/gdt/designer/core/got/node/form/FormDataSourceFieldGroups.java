package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Branch;

/**
 * 
 * @ClassName FormDataSourceFieldGroups
 * @Description 表单的表字段分组根节点
 */
public class FormDataSourceFieldGroups extends Branch {

}
