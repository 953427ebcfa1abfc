/*
 * Binds the modification flow to DataType entities and defines where other entities reference a
 * data type by its id.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 场景类型修正
 */
public class DataTypeModify extends BaseModify {

	public DataTypeModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.DataType;
	}
	
	@Override
	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException {
		// Each map entry selects Property elements whose refentityid equals this id. The places
		// searched are other data types (their own or array item properties), table fields, and
		// form items at any depth in FormDesign. For id D1 the Table path ends in
		// Property[@refentityid='D1'], and the source model runs all three lookups.
		String refEntityId = gotEntity.getId();
		Map<EntityType,String> xpaths = new HashMap<EntityType,String>();
		xpaths.put(EntityType.DataType, String.format("((./Properties | ./DataTypeArray/DataTypeArrayItem/Properties)/Property )[@%s='%s']", "refentityid",refEntityId));
		xpaths.put(EntityType.Table, String.format("./TableFields/TableField/Properties/Property[@%s='%s']", "refentityid",refEntityId));
		xpaths.put(EntityType.Form, String.format("./FormDesign//FormItem/Properties/Property[@%s='%s']", "refentityid",refEntityId));
		return sourceGOT.getRefPropertys(xpaths);
	}

}
