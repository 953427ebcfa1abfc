/*
 * Holds one entity rename request: the entity id, old and new names, source and target layer
 * names, a promotion flag, per-node renames and form data source name maps. The rename classes
 * read it in doModifyEntity to build each layer's package and class names.
 */
package dravedor.gdt.designer.service.rename;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityRename {
	private String entityId;
	private String sourceEntityName;
	private String targetEntityName;
	private String sourceEntityModifyLayer;
	private String targetEntityModifyLayer;
	/**
	 * Boxed flag that the rename classes use directly as an if condition, so it must be set before
	 * they run; unboxing null throws NullPointerException.
	 */
	private Boolean isPromote;
	/**
	 * Starts empty, so the loops over it do nothing when no node rename was added.
	 */
	private List<NodeRename> nodeRenames = new ArrayList<NodeRename>();
	/**
	 * Keyed by data source id. FormRename walks these keys and reads the same id from the target
	 * map to pair old and new names.
	 */
	private Map<String, String> sourceFormDataSources;
	private Map<String, String> targetFormDataSources;
	
	public Map<String, String> getSourceFormDataSources() {
		return sourceFormDataSources;
	}

	public void setSourceFormDataSources(Map<String, String> sourceFormDataSources) {
		this.sourceFormDataSources = sourceFormDataSources;
	}
	
	public Map<String, String> getTargetFormDataSources() {
		return targetFormDataSources;
	}

	public void setTargetFormDataSources(Map<String, String> targetFormDataSources) {
		this.targetFormDataSources = targetFormDataSources;
	}

	public EntityRename(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}
	
	public List<NodeRename> getNodeRenames() {
		return nodeRenames;
	}
	
	public void addNodeRenames(NodeRename nodeRename) {
		this.nodeRenames.add(nodeRename);
	}

	public String getSourceEntityName() {
		return sourceEntityName;
	}

	public String getTargetEntityName() {
		return targetEntityName;
	}

	public Boolean getIsPromote() {
		return isPromote;
	}

	public void setSourceEntityName(String sourceEntityName) {
		this.sourceEntityName = sourceEntityName;
	}

	public void setTargetEntityName(String targetEntityName) {
		this.targetEntityName = targetEntityName;
	}

	public void setIsPromote(Boolean isPromote) {
		this.isPromote = isPromote;
	}

	public String getSourceEntityModifyLayer() {
		return sourceEntityModifyLayer;
	}

	public void setSourceEntityModifyLayer(String sourceEntityModifyLayer) {
		this.sourceEntityModifyLayer = sourceEntityModifyLayer;
	}

	public String getTargetEntityModifyLayer() {
		return targetEntityModifyLayer;
	}

	public void setTargetEntityModifyLayer(String targetEntityModifyLayer) {
		this.targetEntityModifyLayer = targetEntityModifyLayer;
	}
}
