/*
 * Applies modifications to Menu entities. An order item whose nodeType is Menu is applied by
 * passing the whole source and target menu entities to applyMergeNodeModify, unlike forms, where
 * only the FormDesign node is passed. All other items fall through to the base handling.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * 菜单修正
 */
public class MenuModify extends BaseModify {

	public MenuModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		if(modifyType == ModifyType.InnerNode_Order){
			String nodeType = modifyItem.attributeValue("nodeType");
			if("Menu".equals(nodeType)){
				GOTEntity targetMenu = targetGOT.getEntityById(EntityType.Menu, entityId);
				GOTEntity sourceMenu = sourceGOT.getEntityById(EntityType.Menu, entityId);
				try {
					applyMergeNodeModify(sourceMenu, targetMenu);
					// The early return keeps super.doModifyItem from handling the order item
					// again. Merge failures become a RuntimeException naming the menu id.
					return;
				} catch (VTDException | IOException e) {
					throw new RuntimeException(String.format("拟合Menu【%s】结构错误",targetMenu.getId()),e);
				}
			}
		}
		super.doModifyItem(entityId, entityType, modifyItem);
	}
	
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Menu;
	}
	
	protected List<GOTProperty> getRefInnerPropertys(GOTNode gotNode) throws VTDException {
		// Returns an immutable empty list for any node.
		return Collections.emptyList();
	}
}
