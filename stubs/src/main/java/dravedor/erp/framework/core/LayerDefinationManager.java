/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the layers of the installation,
 * read anew from its layers root on each call.
 */
package dravedor.erp.framework.core;

import java.util.List;

public class LayerDefinationManager {

	/** The layer of that name, or null. */
	public LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : getLayers()) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		return null;
	}

	/** All layers, from the lowest up. */
	public List<LayerDefination> getLayers() {
		return ObjectContainer.getInstance(LayerResolver.class)
				.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getPath());
	}
}
