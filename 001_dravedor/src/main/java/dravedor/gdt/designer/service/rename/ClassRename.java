/*
 * Applies a class entity's rename to Java sources. The class and its "Base"-prefixed counterpart
 * are renamed in the target layer's classes and classes.base packages, and also in the source
 * layer's packages when the entity is promoted.
 */
package dravedor.gdt.designer.service.rename;

import dravedor.erp.gotmodel.core.EntityType;

public class ClassRename extends BaseRename {

	@Override
	protected void doModifyEntity(EntityRename entityRename) {

		String entityId = entityRename.getEntityId();
		String sourcePackageName = getJavaPackage(entityId, entityRename.getSourceEntityModifyLayer()) + ".classes";
		String targetPackageName = getJavaPackage(entityId, entityRename.getTargetEntityModifyLayer()) + ".classes";

		String entityName = getSimpleName(entityRename.getSourceEntityName());
		String destName = getSimpleName(entityRename.getTargetEntityName());

		// Nothing is renamed when the simple names match. For example, "a.b.Cust" to "a.b.Client"
		// in layer app renames a.b.layers.app.classes.Cust and
		// a.b.layers.app.classes.base.BaseCust.
		if (!entityName.equals(destName)) {

			renameEntityName(targetPackageName, entityName, destName);
			renameEntityName(targetPackageName + ".base", "Base" + entityName, "Base" + destName);

			if (entityRename.getIsPromote()) {

				renameEntityName(sourcePackageName, entityName, destName);
				renameEntityName(sourcePackageName + ".base", "Base" + entityName, "Base" + destName);

			}

		}
	}

	@Override
	protected EntityType getSupportEntityType() {

		return EntityType.Class;
	}

}
