// SKELETON
package dravedor.gdt.designer.service;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.List;
import java.util.Map;

/**
 * 一条层链上全部实体的GOT模型(按实体类型和id取实体)。
 */
public class GOTModel {

	public GOTEntity getEntityById(EntityType entityType, String id) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Map<String, GOTEntity> getEntitys(EntityType entityType) {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean isSourceDeployment(String layer, GOTEntity entity, String nodeId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public LayerDefination getTopLayerDefination() {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<GOTProperty> getRefPropertys(Map<EntityType, String> xpaths) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<GOTProperty> getTableFieldRefPropertys(String tableId, String xpath) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}
}
