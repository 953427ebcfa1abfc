/*
 * Generates Java source for a Class entity from its XML definition with XSLT stylesheets, and
 * keeps that source in step when the entity is saved, renamed or deleted. saveOther builds a
 * parameter map from the entity's layer data and always regenerates the Base-prefixed file under
 * classes/base. It then either generates the editable class file, when none exists at the original
 * name's path, or moves that file to the new name and patches its import and class header.
 * deleteOther removes the base file, and removes the editable file too when the operation is
 * Delete. beforeSaveForSVN records an old|new XML path pair on rename.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class Class extends Entity {
	public Class(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	public Class(EntityOperation opr, String _id) {
		super(opr, EntityType.Class, _id);
	}

	@Override
	protected boolean validateSchema() {
		return true;
	}

	@Override
	protected String getPathXml(String _name) {
		// Class definitions sit in a classes folder below whatever root the inherited getPathXml
		// adds.
		return super.getPathXml("classes/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// The file name comes from the simple name resolved by GOTEntityManager, not the raw
		// entity name, so this path and getPathJavaBase name their files the same way.
		String simpleName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
				.getEntitySimpleName(_name);
		return super.getPathJava("classes/" + simpleName, suffix);
	}

	/**
	 * Path of the generated base file: simple name Order gives classes/base/BaseOrder with suffix
	 * java. saveOther rewrites this file on every save, but writes the getPathJava file only when
	 * it does not yet exist.
	 */
	private String getPathJavaBase(String _name) {
		String simpleName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
				.getEntitySimpleName(_name);
		return super.getPathJava("classes/base/Base" + simpleName, "java");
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

	@Override
	protected boolean saveOther() {
		try {
			String pathXslt = "/Xslt/GOT/Class_";
			String pathXml = getPathXml(name);

			String lowerLayer = ((LayeredEntityManager) ObjectContainer.getInstance(LayeredEntityManager.class))
					.getEntityUnderlyingLayer(entityType, id);
			Map<String, Object> params = new HashMap<String, Object>();
			// Layer is read before updateModifiedLayer runs, so the stylesheet gets the modified
			// layer as it was before this save.
			params.put("Layer", getModifiedLayer());
			updateModifiedLayer();
			// Lower-layer parameters are added only when there is an underlying layer and the
			// entity is modified in a layer other than the one that created it. The prefix is the
			// solution name for app and ext, the plugin name for plg, and "dravedor.erp" for any
			// other layer.
			if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer())) {
				params.put("LowerLayer", lowerLayer);
				if ("app".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else if ("plg".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionPluginName());
				} else if ("ext".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else {
					params.put("LowerLayerPackagePrefix", "dravedor.erp");
				}
			}
			params.put("PackagePrefix", getLayerPackage());
			params.put("EntitySimpleName", ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
					.getEntitySimpleName(name));

			// The base file is written first, and a failure returns before the editable file is
			// touched.
			if (!XMLHelper.transform(Class.class.getResource(pathXslt + "JavaBase.xslt"), pathXml,
					getPathJavaBase(name), params)) {
				return false;
			}

			String origName;
			// A new entity has no original, so origName is empty and the existence check below
			// decides whether a file is generated.
			if (original == null) {
				origName = "";
			} else {
				origName = original.attributeValue("name");
			}
			String filePathJavaOrig = getPathJava(origName, "java");
			String filePathJavaNew = getPathJava(name, "java");
			// With no file at the original path the editable class is generated once; otherwise it
			// is renamed and only its header text is edited, never regenerated.
			if (!FileIO.exists(filePathJavaOrig)) {
				// 新增
				if (!XMLHelper.transform(Class.class.getResource(pathXslt + "Java.xslt"), pathXml,
						filePathJavaNew, params)) {
					return false;
				}
				return true;
			} else {
				// 重命名
				if (!FileIO.rename(filePathJavaOrig, filePathJavaNew)) {
					return false;
				}
				String serverPackagePrefix = getEntityPackage(getSimpleName());
				String origSimpleName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
						.getEntitySimpleName(origName);
				String simpleName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
						.getEntitySimpleName(name);
				String content = FileIO.load(filePathJavaNew);
				// replaceFirst takes a regular expression and rewrites only the first match. For a
				// rename Old→New, "public class Old extends BaseOld" becomes "public class New
				// extends BaseNew", and the base import changes the same way.
				content = content.replaceFirst("import " + serverPackagePrefix + ".base.Base" + origSimpleName,
						"import " + serverPackagePrefix + ".base.Base" + simpleName);
				content = content.replaceFirst("public class " + origSimpleName + " extends Base" + origSimpleName,
						"public class " + simpleName + " extends Base" + simpleName);
				if (FileIO.save(filePathJavaNew, content)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected boolean deleteOther() {
		try {
			String _name;
			// The original name is preferred so the files removed are the ones stored on disk, not
			// the ones a pending rename would name.
			if (original == null) {
				_name = name;
			} else {
				_name = original.attributeValue("name");
			}
			if (!FileIO.delete(getPathJavaBase(_name))) {
				return false;
			}
			// The editable file is removed only for Delete; any other operation reaching here
			// removes just the base file.
			if (operation == EntityOperation.Delete) {
				if (!FileIO.delete(getPathJava(_name, "java"))) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void beforeSaveForSVN() {
		// The list is rebuilt on every call and gets one "old|new" entry only when the name
		// changed and the old XML file exists; no Java paths are added.
		listFilesForSVN = new ArrayList<String>();
		if (original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName);
			String newPathXML = getPathXml(newName);
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			}
			return;
		}
	}

}
