/*
 * Holds one entity's identity, captured when the result is made, plus the validation messages
 * appended for it and its nodes.
 */
package dravedor.gdt.designer.core.got.validate;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;

import info.dravedor.got.ui.LoadXML;
import info.dravedor.got.util.GOTUtil;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

	private String entityId;
	
	private String entityName;
	
	private String nodeType;
	
	private EntityType entityType;
	
	private List<String> results;

	public ValidateResult(GOTEntity entity){
		this.entityId = entity.getId();
		// With GOTUtil.button_pre set the raw name is kept; otherwise it is passed through
		// LoadXML.fmt with argument 1.
		if (GOTUtil.button_pre) {
			this.entityName = entity.getName();
		}else {
			this.entityName = LoadXML.fmt(entity.getName(), 1);
		}
		this.nodeType = entity.getNodeType();
		this.entityType = entity.getEntityType();
		this.results = new ArrayList<String>();
	}
	
	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	/**
	 * Returns the internal list itself, so changes by the caller affect this result.
	 */
	public List<String> getResults() {
		return results;
	}

	public void addResult(List<String> results) {
		this.results.addAll(results);
	}
	
	
	
}
