/*
 * Renames the generated Java code of a table entity through the JDT service. doModifyEntity first
 * renames each TableField node inside the target layer's base class. It then renames the base
 * class and the plain class in the target layer's tables package, and repeats those class renames
 * in the source layer when the element is promoted. Each field, accessor and form-method rename
 * runs in its own try block, so a failure is logged and the remaining renames still run.
 */
package dravedor.gdt.designer.service.rename;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.osgi.JDTService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TableRename extends BaseRename {

	@Override
	protected void doModifyEntity(EntityRename element) throws VTDException, IOException {

		String entityId = element.getEntityId();
		// Both layers share the entity id but may map to different Java packages; ".tables" is
		// appended to each, and the base classes sit one level deeper under ".base".
		String sourcePackageName = this.getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".tables";
		String targetPackageName = this.getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".tables";
		String entityName = getSimpleName(element.getSourceEntityName());
		String destName = getSimpleName(element.getTargetEntityName());

		// Field renames run first and address the base class as "Base" plus the old simple name,
		// which is the name it still has before the class renames below.
		for (NodeRename nodeRename : element.getNodeRenames()) {
			String type = nodeRename.getNodeType();
			// Node types other than "TableField" are skipped here.
			if (type.equals("TableField"))
				renameTableField(targetPackageName + ".base", "Base" + entityName, nodeRename);
		}

		if (!entityName.equals(destName)) {
			// 目标修改
			this.renameEntityName(targetPackageName + ".base", "Base" + entityName, "Base" + destName);
			this.renameEntityName(targetPackageName, entityName, destName);
		}

		// A promoted element gets the same base and plain class renames in the source layer as
		// well.
		if (element.getIsPromote() && !entityName.equals(destName)) {
			// 原文件夹修改
			this.renameEntityName(sourcePackageName + ".base", "Base" + entityName, "Base" + destName);
			this.renameEntityName(sourcePackageName, entityName, destName);
		}
	}

	/**
	 * 重命名TableField
	 * 
	 * @param packageName
	 * @param entityName
	 * @param nodeRename
	 */

	private void renameTableField(String packageName, String entityName, NodeRename nodeRename)
			throws VTDException, IOException {

		// Example: renaming Code to Name turns the field _Code into _Name, setCode (with the
		// node's parameter types) into setName, and getCode() into getName().
		String sourceName = getSimpleName(nodeRename.getSourceNodeName());
		String targetName = getSimpleName(nodeRename.getTargetNodeName());
		JDTService server = JDTHandler.getServer();

		// 字段名称
		try {
			server.renameVariable(packageName, entityName, "_" + sourceName, "_" + targetName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的TableField节点重命名【%s -> %s】失败", packageName, entityName, sourceName,
					targetName), e);
		}

		// set、get方法
		try {
			String oldName = "set" + sourceName;
			String newName = "set" + targetName;
			server.renameMethod(packageName, entityName, oldName, nodeRename.getTableFiledParameterType(), newName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的TableField节点set方法重命名【%s -> %s】失败", packageName, entityName, sourceName,
					targetName), e);
		}

		try {
			String oldName = "get" + sourceName;
			String newName = "get" + targetName;
			server.renameMethod(packageName, entityName, oldName, new String[] {}, newName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的TableField节点get方法重命名【%s -> %s】失败", packageName, entityName, sourceName,
					targetName), e);
		}

		// 引用该字段的FormDataSourceField方法

		List<RefFormDataSourceFieldRename> refFormDataSourceFieldsRenames = nodeRename
				.getRefFormDataSourceFieldsRename();
		if (refFormDataSourceFieldsRenames != null)
		for (RefFormDataSourceFieldRename refFormDataSourceFieldsRename : refFormDataSourceFieldsRenames) {
			String formPackage = refFormDataSourceFieldsRename.getFormPackage();
			String className = refFormDataSourceFieldsRename.getClassName();
			// The try wraps the whole prefix loop, so one failing rename skips the remaining
			// prefixes of this form class but not the other forms; each map key is a method prefix
			// and its value holds that method's parameter types.
			try {
				Map<String, String[]> formItemMethods = MethodUtil.getFormDataSourceFileMethods();
				for (String method : formItemMethods.keySet()) {
					String[] methodParams = formItemMethods.get(method);
					server.renameMethod(formPackage, className, method + sourceName, methodParams,
							method + targetName);
				}
			} catch (Exception e) {
				log.warn(String.format("【%s.%s】的FormDataSourceField方法重命名【%s -> %s】失败", formPackage, className, sourceName,
						targetName), e);
			}
		}
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Table;
	}

}
