/*
 * Binds the inherited BaseAnalysis flow to MenuItem entities; it only names the supported entity
 * type and overrides no analysis step.
 */
package dravedor.gdt.designer.service.analysis;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

/**
 * 菜单项解析
 */
public class MenuItemAnalysis extends BaseAnalysis {

	public MenuItemAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT,originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.MenuItem;
	}
}
