/*
 * Keeps a report's metadata in step with its files on disk. The XML lives under "reports/", and
 * the Java code sits in a folder named by the report's simple name, under a source directory
 * chosen by solution membership and modified layer. Saving a renamed report first renames the XML,
 * the Report_ class and the files that share the old name. It then renames the folder itself and
 * rewrites the package and class declaration. A new or unrenamed report instead gets the folder
 * and a stub class if the folder is missing. Deleting removes the whole folder, and the
 * version-control hook records only the old and new XML paths.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Document;

/**
 * 表示报表窗体的元数据
 * <pre>
 * Report代表报表元数据
 * </pre>
 */
public class Report extends Entity {

	/**
	 * Builds the report from an already loaded metadata document.
	 */
	public Report(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	/**
	 * Builds a report entity of type EntityType.Report for the given id.
	 */
	public Report(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Report, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		// Adds only the "reports/" prefix; the rest of the XML path comes from Entity.getPathXml.
		return super.getPathXml("reports/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// Uses the simple name from GOTEntityManager, as getPathDir and createJavaFile do, so all
		// Java paths agree.
		String simpleName = ((GOTEntityManager) ObjectContainer
				.getInstance(GOTEntityManager.class))
				.getEntitySimpleName(_name);
		return super.getPathJava("reports/" + simpleName, suffix);
	}

	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	@Override
	protected String validateSaveOther() {
		return "";
	}

	@Override
	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * Returns false at the first failed step, and steps already done stay done.
	 */
	@Override
	protected boolean saveOther() {
		// 如果名称发生变化,则触发文件的重命名
		if (this.original != null
				&& !this.original.attributeValue("name").equals(this.name)) {

			// The old name comes from the original document, and the new name is this.name.
			String origName = original.attributeValue("name");

			// 取得原始文件夹
			String origPathDir = getPathDir(origName);
			
			// 1 重命名XML
			String origPathReport = origPathDir + "/" + origName + ".xml";
			// The target is still built in the old folder, because the folder itself is renamed
			// only in step 4. Files must move before their folder.
			String newPathReport = origPathDir + "/" + this.name + ".xml";
			
			// A missing file is skipped, not treated as a failure.
			if (FileIO.exists(origPathReport)) {
				boolean tmp = FileIO.rename(origPathReport, newPathReport);
				if (!tmp) { // 重命名失败
					return false;
				}
			}

			// 2 重命名报表的Java
			String origSimpleName = ((GOTEntityManager) ObjectContainer
					.getInstance(GOTEntityManager.class))
					.getEntitySimpleName(origName);

			String simpleName = ((GOTEntityManager) ObjectContainer
					.getInstance(GOTEntityManager.class))
					.getEntitySimpleName(this.name);

			// Java files follow the pattern Report_<simple name>.java, for example simple name
			// Sales gives Report_Sales.java.
			String origPathJava = origPathDir + "/Report_" + origSimpleName
					+ ".java";
			String newPathJava = origPathDir + "/Report_" + simpleName + ".java";

			if (FileIO.exists(origPathJava)) {
				boolean tmp = FileIO.rename(origPathJava, newPathJava);
				if (!tmp) { // 重命名失败
					return false;
				}
			}

			// 3 重命名以原名称开头的其他文件
			File origDir = new File(origPathDir);
			// listFiles gives null when the folder does not exist or cannot be read, and step 3 is
			// then skipped.
			File[] files = origDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File tmp = files[i];
					if (tmp.isFile()) {	
						String tmpName = tmp.getName();
						// Compares only the text before the first dot, so for old name Old the
						// file Old.print.xml matches and becomes New.print.xml. replaceFirst
						// treats origName as a regular expression.
						if (origName.equals(tmpName.split("[.]")[0])) {
							String tmpNewName = tmpName.replaceFirst(origName, this.name);
							String origTmpName = origPathDir + "/" + tmpName;
							String newTmpName = origPathDir + "/" + tmpNewName;
							boolean tmp2 = FileIO.rename(origTmpName, newTmpName);
							if (!tmp2) {
								return false;
							}
						}
					}
				}
			}
			
			// 4 修改公共部分类名
			// 4.1 重命名
			String newPathDir = getPathDir(this.name);
			// If there is no old folder, a new folder and a stub class under the new name are made
			// instead.
			if (FileIO.exists(origPathDir)) {
				boolean tmp = FileIO.rename(origPathDir, newPathDir);
				if (!tmp) { // 重命名失败
					return false;
				}
			} else {
				File dir = new File(newPathDir);
				if (dir.exists()) { // 修改后的目录已经存在(理论上绝对不会发生,如果发生则可能意味着项目一致性遭到破坏)
					return false;
				}

				if (!dir.mkdirs()) {
					return false;
				}
				
				if (!createJavaFile(this.name)) {
					return false;
				}
			}

			// 4.2 修改内部
			// Java文件
			newPathJava = newPathDir + "/Report_" + simpleName + ".java";
			if (FileIO.exists(newPathJava)) {
				String content = FileIO.load(newPathJava);
 
				// 替换文件内的类名称
				getModifiedLayer();
				String originalPackage = null;
				String currentPackage = null;
				

				// Both packages come from getEntityPackage, so the package line is swapped from
				// the old name to the new one.
				originalPackage = getEntityPackage(origSimpleName);
				currentPackage = getEntityPackage(simpleName);

				// 替换类名
				content = content
						.replaceFirst(originalPackage, currentPackage);
				// Matches only the exact declaration form that createJavaFile writes; a class line
				// with other spacing is left unchanged.
				content = content
						.replaceFirst("public class Report_" + origSimpleName
								+ " extends DravedorReport", "public class "
								+ "Report_" + simpleName + " extends DravedorReport");

				if (!FileIO.save(newPathJava, content)) {
					return false;
				}
			}
		} else {
			// 报表Java代码目录不存在时创建目录和Java文件
			String path = getPathDir(name);
			File dir = new File(path);
			if (!dir.exists()) { // 如果目录不存在则创建
				if (!dir.mkdirs()) {
					return false;
				}
				
				if (!createJavaFile(this.name)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Only a Delete operation removes files; any other operation reports success.
	 */
	@Override
	protected boolean deleteOther() {
		if (operation != EntityOperation.Delete) {
			return true;
		}

		String _name;
		// Prefers the saved name, so the folder that exists on disk is removed even if the name
		// was edited before deleting.
		if (original == null) {
			_name = name;
		} else {
			_name = original.attributeValue("name");
		}

		String path = getPathDir(_name);

		return FileIO.xDeleteFolder(path);
	}

	/**
	 * Builds <source dir>/reports/<simple name>. Solution entities choose the source dir by the
	 * layer "app", "plg" or "ext", and any other layer throws ERPException. Other entities use
	 * LayerLocator with the layer name.
	 */
	private String getPathDir(String name) {
		String path = null;

		String simpleName = ((GOTEntityManager) ObjectContainer
				.getInstance(GOTEntityManager.class)).getEntitySimpleName(name);

		if (isSolutionEntity()) { // 位于解决方案中
			if ("app".equals(getModifiedLayer())) { // 可行的应用层次
				path = ((SolutionLocator) ObjectContainer
						.getInstance(SolutionLocator.class))
						.getSolutionSourceDir(getSolutionName())
						.getAbsolutePath()
						+ "/reports"
						+ "/"
						+ (simpleName);
			} else if ("plg".equals(getModifiedLayer())) { // 可行的插件层次
				// The plugin's solution name is read from its definition, looked up by plugin
				// name.
				String solutionPluginName = getSolutionPluginName();

				SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class))
						.getSolutionPlugin(solutionPluginName);

				path = ((SolutionPluginLocator) ObjectContainer
						.getInstance(SolutionPluginLocator.class))
						.getSolutionPluginSourceDir(
								solutionPluginDefinition.getSolutionName(),
								solutionPluginName).getAbsolutePath()
						+ "/reports" + "/" + (simpleName);
			} else if ("ext".equals(getModifiedLayer())) { // 可行的扩展层次
				path = ((SolutionExtensionLocator) ObjectContainer
						.getInstance(SolutionExtensionLocator.class))
						.getSolutionExtensionSourceDir(getSolutionName())
						.getAbsolutePath()
						+ "/reports" + "/" + (simpleName);
			} else { // 已经不存在的层次
				throw new ERPException("无法获取Report节点的Java代码路径！");
			}
		} else { // 位于层次中
			// For example, layer source dir D and simple name Sales give D/reports/Sales.
			path = ((LayerLocator) ObjectContainer
					.getInstance(LayerLocator.class))
					.getLayerSourceDir(getModifiedLayer()).getAbsolutePath()
					+ "/reports/";
			
			path += simpleName;
		}

		return path;
	}

	/**
	 * Chooses the path by layer alone, without checking isSolutionEntity, so it must mirror
	 * getPathDir. The caller creates the folder first, and the result of FileIO.save is returned.
	 */
	private boolean createJavaFile(String name) {
		String simpleName = ((GOTEntityManager) ObjectContainer
				.getInstance(GOTEntityManager.class)).getEntitySimpleName(name);

		StringBuffer buffer = new StringBuffer(300);

		String modifiedLayer = getModifiedLayer();

		String javaPath;
		if ("app".equals(modifiedLayer)) { // 如果文件存储在SOLUTION中,而且属于
			// app
			javaPath = ((SolutionLocator) ObjectContainer
					.getInstance(SolutionLocator.class))
					.getSolutionSourceDir(getSolutionName()).getAbsolutePath()
					+ "/reports"
					+ "/"
					+ simpleName
					+ "/"
					+ "Report_"
					+ simpleName
					+ ".java";
		} else if ("plg".equals(getModifiedLayer())) { // 属于插件
			javaPath = ((SolutionPluginLocator) ObjectContainer
					.getInstance(SolutionPluginLocator.class))
					.getSolutionPluginSourceDir(getSolutionName(),
							getSolutionPluginName()).getAbsolutePath()
					+ "/reports" + "/" + simpleName + "/" + "Report_"
					+ simpleName + ".java";
		} else if ("ext".equals(getModifiedLayer())) { // 属于扩展
			javaPath = ((SolutionExtensionLocator) ObjectContainer
					.getInstance(SolutionExtensionLocator.class))
					.getSolutionExtensionSourceDir(getSolutionName())
					.getAbsolutePath()
					+ "/reports" + "/" + simpleName + "/" + "Report_"
					+ simpleName + ".java";
		} else { // 文件存储在某个层中
			javaPath = ((LayerLocator) ObjectContainer
					.getInstance(LayerLocator.class))
					.getLayerSourceDir(getModifiedLayer()).getAbsolutePath()
					+ "/reports"
					+ "/" + simpleName + "/" + "Report_" + simpleName + ".java";
		}

		// 写入类的包名称
		buffer.append("package ").append(getEntityPackage(simpleName)).append(
				";").append("\n\n");
		// The two imports are appended with no newline between them, so they share one line of the
		// generated file.
		buffer.append("import dravedor.erp.gotmodel.report.DravedorReport;");
		buffer.append("import dravedor.erp.gotmodel.form.remote.CommandArg;");
		buffer.append("\n\n");

		// 写类本身
		buffer.append("public class ").append("Report_").append(simpleName)
				.append(" extends DravedorReport").append(" {");
		buffer.append("\n\n");

		// 写入最常用的事件
		buffer.append("\t@Override\n"); //执行数据获取工作
		// Writes an empty fetch(CommandArg) override for the report's data logic.
		buffer.append("\tpublic void fetch(CommandArg arg) {\n");
		buffer.append("\n\t}");

		// 类的结束
		buffer.append("\n\n\n").append("}");

		// Java代码写入
		return FileIO.save(javaPath, buffer.toString());
	}

	/**
	 * Starts a new list on each call and adds an "old|new" XML pair only when the name changed and
	 * the old XML exists. The Java file and the folder are not listed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void beforeSaveForSVN() {
		// 创建待提交的文件列表
		listFilesForSVN = new ArrayList();

		// 如果名称发生变化
		if (this.original != null
				&& !this.original.attributeValue("name").equals(
						this.entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = this.name;

			String origPathXML = this.getPathXml(origName);
			String newPathXML = this.getPathXml(newName);
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			}
			return;
		} else {
			return;
		}
	}

}
