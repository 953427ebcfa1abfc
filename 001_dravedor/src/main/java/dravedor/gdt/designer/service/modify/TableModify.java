/*
 * Applies modifications to Table entities and defines where other entities reference a table's
 * inner nodes. The lookup depends on the node type: fields, index items, field group items and
 * indexes each have their own rule. Any other type falls back to the inherited lookup.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表修正
 */
public class TableModify extends BaseModify {

	public TableModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Table;
	}
	
	@Override
	protected List<GOTProperty> getRefInnerPropertys(String nodeType, String entityId, String nodeId) throws VTDException {
		// A field counts as referenced when a Property has refentityid equal to the table id and
		// refinnerid equal to the field id. For table T1 and field F1 the predicate is
		// [@refentityid='T1' and @refinnerid='F1'].
		if("TableField".equals(nodeType)){
			Map<EntityType,String> xpaths = new HashMap<EntityType,String>();
			xpaths.put(EntityType.DataType,String.format("./DataTypeRelation/Properties/Property[@%s='%s' and @%s='%s']", "refentityid",entityId,"refinnerid",nodeId));
			String xpathExpression = String.format("((./FormDataSources/Properties | " +
							"./FormDataSources/FormDataSource/Properties | " +
							"./FormDataSources/FormDataSource/FormDataSourceFields/FormDataSourceField/Properties | " +
							"./FormDataSources/FormDataSource/FormDataSourceGroupBy/FormDataSourceGroupByItem/Properties | " +
							"./FormDataSources/FormDataSource/FormDataSourceAggregation/FormDataSourceAggregationItem/Properties | " +
							"./FormDesign//FormItem/Properties)/Property)[@%s='%s' and @%s='%s']", 
					"refentityid",entityId,"refinnerid",nodeId);
			List<GOTProperty> refPropertys = sourceGOT.getRefPropertys(xpaths);
			// Results from data type relations and from the form paths are combined into one list,
			// so the list returned by getRefPropertys must accept addAll.
			refPropertys.addAll(sourceGOT.getTableFieldRefPropertys(entityId,xpathExpression));
			return refPropertys;
		}else if("TableIndexItem".equals(nodeType)){
//			索引件不分析引用
			return Collections.emptyList();
		}else if("TableFieldGroupItem".equals(nodeType)){
			// Field group items and indexes both use the same Form data source field group path,
			// matched on table id and node id.
			Map<EntityType,String> xpaths = new HashMap<EntityType,String>();
			xpaths.put(EntityType.Form,String.format("./FormDataSources/FormDataSource/FormDataSourceFieldGroups/FormDataSourceFieldGroup/Properties/Property[@%s='%s' and @%s='%s']", "refentityid",entityId,"refinnerid",nodeId));
			return sourceGOT.getRefPropertys(xpaths);
		}else if("TableIndex".equals(nodeType)){
			Map<EntityType,String> xpaths = new HashMap<EntityType,String>();
			xpaths.put(EntityType.Form,String.format("./FormDataSources/FormDataSource/FormDataSourceFieldGroups/FormDataSourceFieldGroup/Properties/Property[@%s='%s' and @%s='%s']", "refentityid",entityId,"refinnerid",nodeId));
			return sourceGOT.getRefPropertys(xpaths);
		}else{
			return super.getRefInnerPropertys(nodeType, entityId, nodeId);
		}
	}
	
}
