/*
 * Analyses Table entities by walking their fields, indexes and field groups. The inner-modify pass
 * runs the shared inner-node analysis on each target field, index, index item, field group and
 * field group item. For index items it also compares the preceding sibling in target and source to
 * flag order changes; field group item order is not compared. The inner-delete pass runs the
 * reverse analysis over the source counterparts. It descends into index items and field group
 * items only when the same index or group still exists in the target.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.LayerUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 表解析
 */
public class TableAnalysis extends BaseAnalysis {

	public TableAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT,originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Table;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<Element>();
//		分析TableField XPath规则
		String nodeBaseXPath = "TableFields/TableField";
		for(GOTNode targetTableField : targetEntity.selectNodes(nodeBaseXPath)){
			modifyItems.addAll(analysisInnerNode(targetTableField));
		}
		
//		分析TableIndex XPath规则
		nodeBaseXPath = "TableIndexes/TableIndex";
		for(GOTNode targetTableIndex : targetEntity.selectNodes(nodeBaseXPath)){
			modifyItems.addAll(analysisInnerNode(targetTableIndex));
//			分析id相同的索引下件节点，是否有顺序调整的
			GOTNode sourceTableIndex = sourceEntity.selectSingleNode(targetTableIndex.getEntityXPath());
//			若源码未找到，则肯定不是顺序调整的
			if(sourceTableIndex != null){
//				分析源码、目标索引下索引件
				nodeBaseXPath = "TableIndexItem";
				for(GOTNode targetTableIndexItem : targetTableIndex.selectNodes(nodeBaseXPath)){
					modifyItems.addAll(analysisInnerNode(targetTableIndexItem));
					// The source item is looked up by entity XPath across the whole source entity,
					// not only under sourceTableIndex.
					GOTNode sourceTableIndexItem = sourceEntity.selectSingleNode(targetTableIndexItem.getEntityXPath());
//					若源码未找到，则肯定不是顺序调整的
					if(sourceTableIndexItem != null){
//						找出上一个索引件
						GOTNode targetPrevTableIndexItem = targetTableIndexItem.getPrevSiblingNode();
//						找出源码中上一个属于目标顶层之下层级的索引件
						GOTNode sourcePrevTableIndexItem = null;
						// Walks back through the source item's earlier siblings and keeps the
						// nearest one whose created layer passes isLowerLayer against the target
						// model's top layer name. Siblings that fail the check are passed over and
						// never count as the predecessor.
						GOTNode jump = sourceTableIndexItem;
						while((jump = jump.getPrevSiblingNode()) != null){
							if(LayerUtils.isLowerLayer(targetGOT.getTopLayerDefination().getLayerName(), jump.getCreatedLayer(), true, true)){
								sourcePrevTableIndexItem = jump;
								break;
							}
						}
						
//						若目标存在，源码不存在，或目标不存在，源码存在，或目标与源码都存在，但前件不相同，都是结构调整。但都不存在，不算
						if((targetPrevTableIndexItem == null && sourcePrevTableIndexItem != null)
								|| (targetPrevTableIndexItem != null && sourcePrevTableIndexItem == null)
								|| (targetPrevTableIndexItem != null && sourcePrevTableIndexItem != null && !targetPrevTableIndexItem.getId().equals(sourcePrevTableIndexItem.getId()))){
							// Example: target order [X,Y] and source order [Y,X], with all layers
							// passing. For Y the target predecessor is X and the source one is
							// null; for X the target predecessor is null and the source one is Y.
							// Both items therefore get an order entry.
							Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, sourceTableIndexItem.getNodeType(), sourceTableIndexItem.getId(), null, String.format("TableIndex【%s】内部TableIndexItem【%s】顺序调整", sourceTableIndex.getName(),sourceTableIndexItem.getName()), null, null);
							modifyItems.add(modifyItem);
						}
						
					}
				}
			}
		}
		
//		分析TableFieldGroup XPath规则
		nodeBaseXPath = "TableFieldGroups/TableFieldGroup";
		for(GOTNode targetTableFieldGroup : targetEntity.selectNodes(nodeBaseXPath)){
			modifyItems.addAll(analysisInnerNode(targetTableFieldGroup));
			GOTNode sourceTableFieldGroup = sourceEntity.selectSingleNode(targetTableFieldGroup.getEntityXPath());
//			若源码未找到，则不分析字段组件
			if(sourceTableFieldGroup != null){
//				分析目标字段组下字段组件
				nodeBaseXPath = "TableFieldGroupItem";
				for(GOTNode targetTableFieldGroupItem : targetTableFieldGroup.selectNodes(nodeBaseXPath)){
					modifyItems.addAll(analysisInnerNode(targetTableFieldGroupItem));
//					TODO 暂忽略顺序的对比

				}
			}
		}
		
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<Element>();
		// Source sections are reverse-analysed in the same order as the modify pass: fields, then
		// indexes, then field groups.
		for(GOTNode sourceTableField : sourceEntity.selectNodes("TableFields/TableField")){
			items.addAll(analysisReverseInnerNode(sourceTableField));
		}
		for(GOTNode sourceTableIndex : sourceEntity.selectNodes("TableIndexes/TableIndex")){
			items.addAll(analysisReverseInnerNode(sourceTableIndex));
//			只有目标存在字段索引，才需要分析件是否被删除
			GOTNode targetTableIndex = targetEntity.selectSingleNode(sourceTableIndex.getEntityXPath());
			if(targetTableIndex != null){
				for(GOTNode sourceTableIndexItem : sourceTableIndex.selectNodes("TableIndexItem")){
					items.addAll(analysisReverseInnerNode(sourceTableIndexItem));
//					TODO 顺序暂且不分析
				}
			}
		}
		for(GOTNode sourceTableFieldGroup : sourceEntity.selectNodes("TableFieldGroups/TableFieldGroup")){
			items.addAll(analysisReverseInnerNode(sourceTableFieldGroup));
//			只有目标存在字段组，才需要分析件是否删除
			GOTNode targetTableFieldGroup = targetEntity.selectSingleNode(sourceTableFieldGroup.getEntityXPath());
			if(targetTableFieldGroup != null){
				for(GOTNode sourceTableFieldGroupItem: sourceTableFieldGroup.selectNodes("TableFieldGroupItem")){
					items.addAll(analysisReverseInnerNode(sourceTableFieldGroupItem));
//					TODO 顺序暂且不分析
				}
			}
		}
		return items;
	}
	
	
}
