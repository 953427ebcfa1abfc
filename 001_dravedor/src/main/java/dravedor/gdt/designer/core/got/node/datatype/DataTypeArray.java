package dravedor.gdt.designer.core.got.node.datatype;

import dravedor.gdt.designer.core.got.node.Branch;

/**
 * 
 * @ClassName DataTypeArray
 * @Description 内嵌实体的的数据数组
 */
public class DataTypeArray extends Branch {

}
