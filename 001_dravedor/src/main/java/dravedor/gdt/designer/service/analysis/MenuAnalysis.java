/*
 * Analyses Menu entities when source, target and original target models are compared. For inner
 * changes it runs the shared inner-node analysis on every MenuRefMenuItem, MenuSeperator and
 * MenuSub in the target menu. It then compares the target menu's breadth-first child order with
 * the same menu in the original target model. For deletions it reports source child nodes that
 * have no node with the same id in the target.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class MenuAnalysis extends BaseAnalysis{

	public MenuAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT,originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Menu;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<Element>();
//		分析Menu下子菜单XPath规则
		final String[] nodeBaseXPaths = new String[]{"//MenuRefMenuItem","//MenuSeperator","//MenuSub"};
		for(String nodeBaseXPath : nodeBaseXPaths){
			for(GOTNode targetMenuChild : targetEntity.selectNodes(nodeBaseXPath)){
				modifyItems.addAll(analysisInnerNode(targetMenuChild));
			}
		}
		List<GOTNode> targetMenuChilds = targetEntity.getChildNodeBFS(true);
		// When the menu is absent from the original target model, no order comparison is made and
		// only the per-node items are returned.
		GOTEntity transitionMenu = this.originalTargetGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		if(transitionMenu != null){
//			若菜单的子节点数量或顺序与原目标层不一致，则需要进行菜单结构调整分析
			final List<GOTNode> sourceMenuChilds = transitionMenu.getChildNodeBFS(true);
			// Any size difference, or any position holding a different id, yields exactly one
			// order item for the whole menu, and break stops at the first mismatch. Example:
			// [A,B,C] against [A,C,B] differs at index 1 and adds one item. [A,B] against [A,B,C]
			// adds one item through the else branch.
			if(targetMenuChilds.size() == sourceMenuChilds.size()){
				for(int i=0;i<targetMenuChilds.size();i++){
					if(!targetMenuChilds.get(i).getId().equals(sourceMenuChilds.get(i).getId())){
						Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null, "菜单结构调整", null, null);
						modifyItems.add(modifyItem);
						break;
					}
				}
			}else{
				//分析菜单的顺序
				Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null, "菜单结构调整", null, null);
				modifyItems.add(modifyItem);
			}
		}
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<Element>();
//		分析Menu下子菜单XPath规则
		final String[] nodeBaseXPaths = new String[]{"//MenuRefMenuItem","//MenuSeperator","//MenuSub"};
		for(String nodeBaseXPath : nodeBaseXPaths){
			for(GOTNode sourceMenuChild : sourceEntity.selectNodes(nodeBaseXPath)){
//				源码部署的，不进行分析
				if(!sourceGOT.isSourceDeployment(sourceMenuChild.getCreatedLayer(), sourceEntity, null)){
//					在目标节点中查找是否同节点
					final GOTNode targetMenuChild = targetEntity.selectSingleNode(String.format("%s[@id='%s']", nodeBaseXPath,sourceMenuChild.getId()));
					if(targetMenuChild == null){
//						若是升级层的，则不需要进行分析
						if(!"ent".equals(sourceMenuChild.getCreatedLayer())){
							items.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Must, sourceMenuChild.getNodeType(), sourceMenuChild.getId(), null, String.format("升级层实体删除内部节点【%s %s】", sourceMenuChild.getNodeType(),sourceMenuChild.getName()),null,null));
						}
					}
				}
			}
		}
		return items;
	}

}
