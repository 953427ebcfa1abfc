/*
 * Renames the generated DataType_ class of a data type entity in the target layer's datatypes
 * package, then renames its no-argument and String constructors to the new class name. On
 * promotion the same steps repeat in the source layer's package. A JDT step that throws is logged
 * as a warning, and the remaining steps still run.
 */
package dravedor.gdt.designer.service.rename;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.osgi.JDTService;

public class DataTypeRename extends BaseRename {

	@Override
	protected void doModifyEntity(EntityRename element) {
		String entityId = element.getEntityId();
		String sourcePackageName = this.getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".datatypes"; //$NON-NLS-1$
		String targetPackageName = this.getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".datatypes"; //$NON-NLS-1$
		// Both names carry the DataType_ prefix, so a simple name Amount becomes DataType_Amount.
		String entityName = "DataType_" + this.getSimpleName(element.getSourceEntityName());
		String destName = "DataType_" + this.getSimpleName(element.getTargetEntityName());
		
		// When the two prefixed names are equal, nothing is renamed in either layer.
		if (!entityName.equals(destName)) {
			this.renameEntityName(targetPackageName, entityName, destName);
		
			try {
				JDTService server = JDTHandler.getServer();
				server.renameMethod(targetPackageName, entityName, entityName, new String[]{}, destName);
				// The arrays are JDT type signatures: an empty array selects the no-argument
				// constructor, and Ljava.lang.String; selects the one taking a String.
				server.renameMethod(targetPackageName, entityName, entityName, new String[]{"Ljava.lang.String;"}, destName); //$NON-NLS-1$
			} catch (Exception e) {
				log.warn(String.format("【%s.%s】的DataType节点方法重命名【%s -> %s】失败", targetPackageName, entityName, entityName, destName), e);
			}
			// 提升时同时重命名源层的类
			if (element.getIsPromote()) {
				this.renameEntityName(sourcePackageName, entityName, destName);
			
				try {
					JDTService server = JDTHandler.getServer();
					server.renameMethod(sourcePackageName, entityName, entityName, new String[]{}, destName);
					server.renameMethod(sourcePackageName, entityName, entityName, new String[]{"Ljava.lang.String;"}, destName); //$NON-NLS-1$
				} catch (Exception e) {
					log.warn(String.format("【%s.%s】的DataType节点方法重命名【%s -> %s】失败", sourcePackageName, entityName, entityName, destName), e);
				}
			}
		}
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.DataType;
	}
}
