/*
 * Carries one renamed node of an entity: its id, type, and old and new names. Extras can be set
 * after construction: table field parameter types, form item handler prefixes, and a list of form
 * package and class name pairs.
 */
package dravedor.gdt.designer.service.rename;

import java.util.List;

public class NodeRename {
	private String entityId;
	private String nodeId;
	/**
	 * The rename classes compare this with literals such as EnumItem, FormItem and FormDataSource
	 * to choose how to rename the node.
	 */
	private String nodeType;
	private String sourceNodeName;
	private String targetNodeName;
	private String[] tableFiledParameterType;
	/**
	 * Handler prefixes such as buttonOK_. FormRename iterates this list, so it must be set for
	 * FormItem nodes.
	 */
	private List<String> formItemMethods;
	private List<RefFormDataSourceFieldRename> refFormDataSourceFieldsRename;
	
	public NodeRename(String entityId, String nodeId, String nodeType, String sourceNodeName, String targetNodeName) {
		this.entityId = entityId;
		this.nodeId = nodeId;
		this.nodeType = nodeType;
		this.sourceNodeName = sourceNodeName;
		this.targetNodeName = targetNodeName;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public String getSourceNodeName() {
		return sourceNodeName;
	}

	public String getTargetNodeName() {
		return targetNodeName;
	}

	public String[] getTableFiledParameterType() {
		return tableFiledParameterType;
	}

	public void setTableFiledParameterType(String[] tableFiledParameterType) {
		this.tableFiledParameterType = tableFiledParameterType;
	}
	
	public List<String> getFormItemMethods() {
		return formItemMethods;
	}

	public void setFormItemMethods(List<String> formItemMethods) {
		this.formItemMethods = formItemMethods;
	}

	public List<RefFormDataSourceFieldRename> getRefFormDataSourceFieldsRename() {
		return refFormDataSourceFieldsRename;
	}

	public void setRefFormDataSourceFieldsRename(
			List<RefFormDataSourceFieldRename> refFormDataSourceFieldsRename) {
		this.refFormDataSourceFieldsRename = refFormDataSourceFieldsRename;
	}
}
