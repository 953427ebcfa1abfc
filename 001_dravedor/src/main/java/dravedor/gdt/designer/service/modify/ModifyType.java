/*
 * Lists the kinds of change, split into entity and inner-node groups, each with a display label.
 * Labels repeat across the groups, as with Entity_Add and InnerNode_Add, so code that reads a
 * modifyType attribute parses the constant name with valueOf rather than the label.
 */
package dravedor.gdt.designer.service.modify;

/**
 * 调整类型
 */
public enum ModifyType {
	/**
	 * 实体-新增节点
	 */
	Entity_Add("新增节点"),
	/**
	 * 实体-删除节点
	 */
	Entity_Delete("删除节点"),
	/**
	 * 实体-重命名节点
	 */
	Entity_Rename("重命名节点"),
	/**
	 * 实体-代码提升
	 */
	Entity_Promote("代码提升"),
	/**
	 * 实体-新增属性
	 */
	Entity_Property_Add("新增属性"),
	/**
	 * 实体-删除属性
	 */
	Entity_Property_Delete("删除属性"),
	/**
	 * 实体-调整属性值
	 */
	Entity_Property_Value("调整属性"),
	/**
	 * 内部节点-新增节点
	 */
	InnerNode_Add("新增节点"),
	/**
	 * 内部节点-删除节点
	 */
	InnerNode_Delete("删除节点"),
	/**
	 * 内部节点-重命名节点
	 */
	InnerNode_Rename("重命名节点"),
	/**
	 * 内部节点-调整顺序
	 */
	InnerNode_Order("调整顺序"),
	/**
	 * 内部节点-新增属性
	 */
	InnerNode_Property_Add("新增属性"),
	/**
	 * 内部节点-删除属性
	 */
	InnerNode_Property_Delete("删除属性"),
	/**
	 * 内部节点-调整属性值
	 */
	InnerNode_Property_Value("调整属性")
	;
	
	private String label;
	ModifyType(String label){
		this.label = label;
	}
	
	public String getLabel(){
		return this.label;
	}
}
