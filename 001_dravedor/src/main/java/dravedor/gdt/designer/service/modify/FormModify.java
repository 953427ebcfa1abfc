/*
 * Applies modifications to Form entities. Order changes on the FormDesign node are handled here by
 * passing the source and target FormDesign nodes to applyMergeNodeModify; every other item goes to
 * the inherited handling. Inner form nodes report no references, and references to a whole form
 * are searched only in MenuItem properties.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 表单修正
 */
public class FormModify extends BaseModify {

	public FormModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		// valueOf parses the constant name, not the label, and throws IllegalArgumentException for
		// any other text.
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		if(modifyType == ModifyType.InnerNode_Order){
			String nodeType = modifyItem.attributeValue("nodeType");
			if("FormDesign".equals(nodeType)){
				GOTEntity targetForm = targetGOT.getEntityById(EntityType.Form, entityId);
				GOTEntity sourceForm = sourceGOT.getEntityById(EntityType.Form, entityId);
				try {
					applyMergeNodeModify(sourceForm.selectSingleNode("FormDesign"), targetForm.selectSingleNode("FormDesign"));
					// Returning here keeps the base handling from processing the same item again.
					// Failures are rethrown unchecked with the form id in the message.
					return;
				} catch (VTDException | IOException e) {
					throw new RuntimeException(String.format("拟合Form【%s】结构错误",sourceForm.getId()),e);
				}
			}
		}
		super.doModifyItem(entityId, entityType, modifyItem);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Form;
	}
	
	@Override
	protected List<GOTProperty> getRefInnerPropertys(String nodeType, String entityId, String nodeId) throws VTDException {
//		表单内部节点不提供被引用属性
		return Collections.emptyList();
	}
	
	@Override
	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException {
		// For form id F1 the MenuItem path is ./Properties/Property[@refentityid='F1'].
		String refEntityId = gotEntity.getId();
		Map<EntityType,String> xpaths = new HashMap<EntityType,String>();
		xpaths.put(EntityType.MenuItem, String.format("./Properties/Property[@%s='%s']", "refentityid",refEntityId));
		return sourceGOT.getRefPropertys(xpaths);
	}
}
