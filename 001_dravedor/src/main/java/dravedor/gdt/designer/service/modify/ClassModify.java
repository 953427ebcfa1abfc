/*
 * Binds the inherited modification flow to Class entities and reports no properties that reference
 * a class.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.Collections;
import java.util.List;

/**
 * 类修正
 */
public class ClassModify extends BaseModify {

	public ClassModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Class;
	}
	
	/**
	 * Collections.emptyList is immutable, so a caller that adds to this result gets an
	 * UnsupportedOperationException.
	 */
	@Override
	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException { 
//		类不提供被引用属性
		return Collections.emptyList();
	}

}
