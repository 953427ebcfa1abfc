package dravedor.gdt.designer.core.got.node.datatype;

import dravedor.gdt.designer.core.got.node.Inner;

/**
 * 
 * @ClassName DataTypeArrayItem
 * @Description 内嵌实体的数据数组 元素 
 */
public class DataTypeArrayItem extends Inner {

}
