/*
 * Binds the inherited BaseModify flow to MenuItem entities and overrides nothing beyond the
 * supported entity type.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

/**
 * 菜单项修正
 */
public class MenuItemModify extends BaseModify {

	public MenuItemModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.MenuItem;
	}
}
