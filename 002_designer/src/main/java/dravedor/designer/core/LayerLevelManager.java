/*
 * Maps a layer name to its 1-based position in the LayerDefinationManager layer list.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;

/**
 * 层级：层在层链中自下而上的序号（sys为1 ... ext为7），也是实体id中的层号
 */
public class LayerLevelManager {

	/**
	 * @return 层级，从1开始；不在层链中的层为0
	 */
	public int getLayerLevel(String layerName) {
		List<LayerDefination> layers = ObjectContainer.getInstance(LayerDefinationManager.class).getLayers();
		// Linear scan where the first equal name wins: the layer at index 0 gives 0+1 = 1. A null
		// or unknown name falls through to 0.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).getLayerName().equals(layerName)) {
				return i + 1;
			}
		}
		return 0;
	}
}
