/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the entity documents of the whole
 * layer chain, where an entity in an upper layer hides the same id in the layers below.
 */
package dravedor.erp.gotmodel.core;

import java.util.LinkedHashMap;
import java.util.Map;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

public class GOTLocator {

	/** The entity documents of the type: id -> XML of the highest layer holding it. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		Map<String, String> documents = new LinkedHashMap<>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			documents.putAll(layer.getEntityDocumentMap(type));
		}
		return documents;
	}
}
