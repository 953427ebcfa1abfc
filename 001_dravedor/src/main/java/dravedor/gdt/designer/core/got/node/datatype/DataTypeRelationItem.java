package dravedor.gdt.designer.core.got.node.datatype;

import dravedor.gdt.designer.core.got.node.Inner;

/**
 * 
 * @ClassName DataTypeRelationItem
 * @Description 内嵌实体的关联实体关系
 */
public class DataTypeRelationItem extends Inner {
	
}
