/*
 * Searches downward from the current editing layer for the nearest layer that holds an entity,
 * returning either that layer's name or its stored XML.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 当前编辑层之下的层中的实体
 */
public class LayeredEntityManager {

	/**
	 * @return 当前编辑层之下最近一个含该实体的层，没有时为Dravedor_ERP_No_More_Layer
	 */
	public String getEntityUnderlyingLayer(EntityType entityType, String entityId) {
		LayerDefination layer = findUnderlyingLayer(entityType, entityId);
		return layer == null ? LayerDefination.NO_MORE_LAYER : layer.getLayerName();
	}

	/**
	 * @return 当前编辑层之下最近一层中该实体的XML，没有时为null
	 */
	public String getEntityUnderlyingDocument(EntityType entityType, String entityId) {
		LayerDefination layer = findUnderlyingLayer(entityType, entityId);
		return layer == null ? null : layer.getEntityDocumentMap(entityType).get(entityId);
	}

	private LayerDefination findUnderlyingLayer(EntityType entityType, String entityId) {
		List<LayerDefination> layers = ObjectContainer.getInstance(LayerDefinationManager.class).getLayers();
		int current = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(LayerChainContext.getCurrentLayer());
		// Levels are 1-based and list indexes 0-based, so the current layer sits at current-1 and
		// the search starts one below it. Example: current level 3 checks index 1, then index 0.
		// Level 1, or an unknown layer at level 0, checks nothing and yields null.
		for (int i = current - 2; i >= 0; i--) {
			if (layers.get(i).getEntityDocumentMap(entityType).containsKey(entityId)) {
				return layers.get(i);
			}
		}
		return null;
	}
}
