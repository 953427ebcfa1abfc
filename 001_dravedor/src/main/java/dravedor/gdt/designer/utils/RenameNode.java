/*
 * Immutable record of one rename: the old and new names plus their LayerJavaCode.JavaType, fixed
 * by the constructor and read through getters.
 */
package dravedor.gdt.designer.utils;

/**
 * 重命名节点
 * 
 */
public class RenameNode {

	private String oldName;
	private String newName;
	private LayerJavaCode.JavaType javaType;

	public RenameNode(String oldName, String newName, LayerJavaCode.JavaType javaType) {
		super();
		this.oldName = oldName;
		this.newName = newName;
		this.javaType = javaType;
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}

	public LayerJavaCode.JavaType getJavaType() {
		return javaType;
	}

}
