package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Branch;

/**
 * 
 * @ClassName FormDataSourceFields
 * @Description 表单的表字段根节点
 */
public class FormDataSourceFields extends Branch {

}
