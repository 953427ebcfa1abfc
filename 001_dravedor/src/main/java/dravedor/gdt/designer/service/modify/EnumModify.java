/*
 * Binds the inherited BaseModify flow to Enum entities without overriding any modification or
 * reference lookup step.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

public class EnumModify extends BaseModify {

	public EnumModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Enum;
	}
}
