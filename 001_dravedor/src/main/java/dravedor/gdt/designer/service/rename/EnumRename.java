/*
 * Renames an enum entity's Java code in the target layer's enums package. Each EnumItem node
 * rename becomes a field rename in the enum class, and then the class itself is renamed if its
 * simple name changed. On promotion the same steps repeat against the source layer's package. Node
 * types other than EnumItem are ignored.
 */
package dravedor.gdt.designer.service.rename;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.osgi.JDTService;

public class EnumRename extends BaseRename {
	@Override
	protected void doModifyEntity(EntityRename element) throws VTDException {
		String entityId = element.getEntityId();
		String sourcePackageName = this.getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".enums"; //$NON-NLS-1$
		String targetPackageName = this.getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".enums"; //$NON-NLS-1$
		String entityName = this.getSimpleName(element.getSourceEntityName());
		String destName = this.getSimpleName(element.getTargetEntityName());
		
		// Items are renamed before the class, and renameEnumItem addresses the class by its old
		// name entityName.
		for (NodeRename nodeRename : element.getNodeRenames()) {
			String type = nodeRename.getNodeType();
			if (type.equals("EnumItem")) //$NON-NLS-1$
				this.renameEnumItem(targetPackageName, entityName, nodeRename.getSourceNodeName(), nodeRename.getTargetNodeName());
		}
		
		// 修改文件名
		if (!entityName.equals(destName))
			this.renameEntityName(targetPackageName, entityName, destName);
		
		if (element.getIsPromote()) { 
			for (NodeRename nodeRename : element.getNodeRenames()) {
				String type = nodeRename.getNodeType();
				if (type.equals("EnumItem")) //$NON-NLS-1$
					this.renameEnumItem(sourcePackageName, entityName, nodeRename.getSourceNodeName(), nodeRename.getTargetNodeName());
			}
			
			// 修改文件名
			if (!entityName.equals(destName))
				this.renameEntityName(sourcePackageName, entityName, destName);
		}
	}

	/**
	 * A failure is logged as a warning rather than thrown, so one failed item does not stop the
	 * other renames.
	 */
	private void renameEnumItem(String packageName, String entityName, String srcName, String destName) {
		try {
			JDTService server = JDTHandler.getServer();
			server.renameVariable(packageName, entityName, srcName, destName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的EnumItem节点重命名【%s -> %s】失败", packageName, entityName, srcName, destName), e);
		}
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Enum;
	}
}
