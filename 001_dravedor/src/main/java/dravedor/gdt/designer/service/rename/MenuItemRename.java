/*
 * Renames the MenuItem_<name> class in the target layer's menuitems package when the simple name
 * changes, and also in the source layer's package on promotion.
 */
package dravedor.gdt.designer.service.rename;

import dravedor.erp.gotmodel.core.EntityType;

public class MenuItemRename extends BaseRename {
	@Override
	protected void doModifyEntity(EntityRename element) {
		String entityId = element.getEntityId();
		String entityName = this.getSimpleName(element.getSourceEntityName());
		String destName = this.getSimpleName(element.getTargetEntityName());
		String sourcePackageName = this.getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".menuitems"; //$NON-NLS-1$
		String targetPackageName = this.getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".menuitems"; //$NON-NLS-1$
		// E.g. Orders renamed to SalesOrders turns MenuItem_Orders into MenuItem_SalesOrders.
		if (!entityName.equals(destName)) {
			this.renameEntityName(targetPackageName, "MenuItem_" + entityName, "MenuItem_" + destName);
			if (element.getIsPromote())
				this.renameEntityName(sourcePackageName, "MenuItem_" + entityName, "MenuItem_" + destName);
		}
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.MenuItem;
	}
}
