/*
 * Renames a form's generated Java code. Each form has its own package, forms.<name>, holding
 * Form_<name>, a base subpackage with FormBase_<name>, and datasource subpackages with one class
 * pair per data source. doModifyEntity renames FormItem fields and handler methods first, then
 * data source fields and classes, then both form classes, and moves the package last. Every
 * earlier step addresses the old names. Each step runs in the target layer and again in the source
 * layer on promotion.
 */
package dravedor.gdt.designer.service.rename;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.osgi.JDTService;

import java.util.List;
import java.util.Map;

public class FormRename extends BaseRename {
	@Override
	protected void doModifyEntity(EntityRename element) throws VTDException {
		String entityId = element.getEntityId();
		String entityName = this.getSimpleName(element.getSourceEntityName());
		String destName = this.getSimpleName(element.getTargetEntityName());
		// The package comes from the old simple name, e.g. layer package p and form Order give
		// p.forms.Order.
		String sourcePackageName = this.getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".forms." + entityName; //$NON-NLS-1$
		String targetPackageName = this.getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".forms." + entityName; //$NON-NLS-1$
		
		for (NodeRename nodeRename : element.getNodeRenames()) {
			String type = nodeRename.getNodeType();
			
			// FormDataSource nodes are handled from the two maps below, so they are skipped here;
			// node types other than FormItem are ignored.
			if (type.equals("FormDataSource")) { //$NON-NLS-1$
				continue;
			} else if (type.equals("FormItem")) { //$NON-NLS-1$
				this.renameFormItem(targetPackageName, entityName, nodeRename);
			}
			
			if (element.getIsPromote()) {
				if (type.equals("FormDataSource")) { //$NON-NLS-1$
					continue;
				} else if (type.equals("FormItem")) { //$NON-NLS-1$
					this.renameFormItem(sourcePackageName, entityName, nodeRename);
				}
			}
		}
		
		// 修改FormDataSource节点的变量名、类名
		Map<String, String> sourceFormDataSources = element.getSourceFormDataSources();
		Map<String, String> targetFormDataSources = element.getTargetFormDataSources();
		for (String formDataSourceId : sourceFormDataSources.keySet()) {
			String sourceFormDataSourceName = sourceFormDataSources.get(formDataSourceId);
			String targetFormDataSourceName = targetFormDataSources.get(formDataSourceId);
			// A data source is skipped only when neither the form name nor its own name changed.
			// Renaming the form renames every data source class, because their names embed the
			// form name.
			if (entityName.equals(destName))
				if (sourceFormDataSourceName.equals(targetFormDataSourceName))
					continue;
		
			this.renameFormDataSource(targetPackageName, entityName, destName, sourceFormDataSourceName, targetFormDataSourceName);
			
			// 提升时同时处理源层
			if (element.getIsPromote())
				this.renameFormDataSource(sourcePackageName, entityName, destName, sourceFormDataSourceName, targetFormDataSourceName);
		}
		
		// 修改文件名
		if (!entityName.equals(destName)) {
			// The form classes are renamed under the old package path before renameFormPackage
			// moves that package.
			this.renameEntityName(targetPackageName + ".base", "FormBase_" + entityName, "FormBase_" + destName);
			this.renameEntityName(targetPackageName, "Form_" + entityName, "Form_" + destName);
			// The new package is rebuilt from the layer package plus the new simple name, e.g.
			// p.forms.Order becomes p.forms.SalesOrder.
			this.renameFormPackage(targetPackageName, getJavaPackage(entityId, element.getTargetEntityModifyLayer()) + ".forms." + destName);
			
			// 提升时同时处理源层
			if (element.getIsPromote()) {
				this.renameEntityName(sourcePackageName + ".base", "FormBase_" + entityName, "FormBase_" + destName);
				this.renameEntityName(sourcePackageName, "Form_" + entityName, "Form_" + destName);
				this.renameFormPackage(sourcePackageName, getJavaPackage(entityId, element.getSourceEntityModifyLayer()) + ".forms." + destName);
			}
		}
	}

	private void renameFormPackage(String formPackageName, String newPackageName) {
		try {
			JDTService server = JDTHandler.getServer();
			server.renamePackage(formPackageName, newPackageName);
		} catch (Exception e) {
			log.warn(String.format("包名重命名【%s -> %s】失败", formPackageName, newPackageName), e);
		}
	}
	
	/**
	 * Renames the __DS_<ds> field in FormBase_<form>, then the Form_<form>_DataSourceBase_<ds> and
	 * Form_<form>_DataSource_<ds> classes. The classes also take the new form name, e.g.
	 * Form_Order_DataSource_Lines becomes Form_SalesOrder_DataSource_Rows. Each step has its own
	 * try, so one failure does not block the others.
	 */
	private void renameFormDataSource(String packageName, String entityName, String newEntityName, String sourceFormDataSourceName, String targetFormDataSourceName) {
		String srcName = this.getSimpleName(sourceFormDataSourceName);
		String destName = this.getSimpleName(targetFormDataSourceName);
		JDTService server = JDTHandler.getServer();
		try {
			server.renameVariable(packageName + ".base", "FormBase_" + entityName, "__DS_" + srcName, "__DS_" + destName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的FormDataSource变量重命名【%s -> %s】失败", packageName + ".base", "FormBase_" + entityName, srcName, destName), e);
		}
		try {
			// datasource的base类
			String className = String.format("Form_%s_DataSourceBase_%s", entityName, srcName);
			String newName = String.format("Form_%s_DataSourceBase_%s", newEntityName, destName);
			server.renameClass(packageName + ".datasource.base", className, newName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的FormDataSource的base类重命名【%s -> %s】失败", packageName + ".datasource.base", entityName, srcName, destName), e);
		}
		try {
			// datasource类
			String className = String.format("Form_%s_DataSource_%s", entityName, srcName);
			String newName = String.format("Form_%s_DataSource_%s", newEntityName, destName);
			server.renameClass(packageName + ".datasource", className, newName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的FormDataSource类重命名【%s -> %s】失败", packageName + ".datasource", entityName, srcName, destName), e);
		}
	}
	
	/**
	 * Renames the _<item> field in FormBase_<form> and each handler method prefix+item in
	 * Form_<form>, using parameter signatures from MethodUtil.getMethodParams. For example, prefix
	 * buttonOK_ with btnSave renamed to btnStore turns buttonOK_btnSave(QCommandArg) into
	 * buttonOK_btnStore.
	 */
	private void renameFormItem(String packageName, String entityName, NodeRename nodeRename) {
		String srcName = this.getSimpleName(nodeRename.getSourceNodeName());
		String destName = this.getSimpleName(nodeRename.getTargetNodeName());
		JDTService server = JDTHandler.getServer();
		try {
			server.renameVariable(packageName + ".base", "FormBase_" + entityName, "_" + srcName, "_" + destName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的FormItem变量重命名【%s -> %s】失败", packageName + ".base", "FormBase_" + entityName, srcName, destName), e);
		}
		try {
			List<String> formItemMethods = nodeRename.getFormItemMethods();
			// All method renames share one try, so the first failure skips the remaining prefixes
			// for this item.
			for (String method : formItemMethods) {
				String[] methodParams = MethodUtil.getMethodParams(method);
				server.renameMethod(packageName, "Form_" + entityName, method + srcName, methodParams, method + destName);
			}
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】的FormItem方法重命名【%s -> %s】失败", packageName + ".base", "FormBase_" + entityName, srcName, destName), e);
		}
	}
		
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Form;
	}
}
