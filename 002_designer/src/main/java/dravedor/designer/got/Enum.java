/*
 * Generates one Java file for an Enum entity, whose XML lives under datadictionary/enums and whose
 * output goes to enums/<SimpleName>. saveOther builds the same layer parameter map as the Class
 * entity, turns the XML path into a file URL and regenerates the whole file with the stylesheet
 * from getPathXslt. beforeSaveForSVN lists old|new pairs for both the XML and the Java file on
 * rename, because both file names follow the entity name. The validation hooks here accept every
 * input.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public final class Enum extends Entity {
	public Enum(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Enum(EntityOperation opr, String _id) {
		super(opr, EntityType.Enum, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/enums/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		String simpleName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
				.getEntitySimpleName(_name);
		// The Java file name is derived from the resolved simple name, so a rename moves it along
		// with the XML file.
		return super.getPathJava("enums/" + simpleName, suffix);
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
	protected String validateSaveRelation() {
		if (((GOTService) ObjectContainer.getInstance(GOTService.class)).isSafeMode()) {
			return "true";
		}
		return "true";
	}

	@Override
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<String>();
		// Only a rename counts: there must be an original whose name attribute differs from the
		// current element's. Each pair is added only when its old file exists.
		if (original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName);
			String newPathXML = getPathXml(newName);
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			}
			String origPathJava = getPathJava(origName, "java");
			String newPathJava = getPathJava(newName, "java");
			if (FileIO.exists(origPathJava)) {
				listFilesForSVN.add(origPathJava + "|" + newPathJava);
			}
			return;
		}
	}

	@Override
	protected boolean saveOther() {
		try {
			String lowerLayer = ((LayeredEntityManager) ObjectContainer.getInstance(LayeredEntityManager.class))
					.getEntityUnderlyingLayer(entityType, id);
			Map<String, Object> params = new HashMap<String, Object>();
			// As in saveOther of the Class entity, Layer is read before updateModifiedLayer
			// changes it.
			params.put("Layer", getModifiedLayer());
			updateModifiedLayer();
			// Lower-layer parameters need an underlying layer and created and modified layers that
			// differ. The prefix is the solution name for app and ext, the plugin name for plg,
			// and "dravedor.erp" otherwise.
			if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer())) {
				params.put("LowerLayer", lowerLayer);
				if ("app".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else if ("plg".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionPluginName());
				}  else if ("ext".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else {
					params.put("LowerLayerPackagePrefix", "dravedor.erp");
				}
			}
			URL sourceUrl;
			try {
				// The source is passed as a file URL built from the XML path; a
				// MalformedURLException is wrapped in ERPException.
				sourceUrl = new File(getPathXml(name)).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new ERPException(e);
			}
			params.put("PackagePrefix", getLayerPackage());
			params.put("EntitySimpleName", ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
					.getEntitySimpleName(name));
			// The file is fully regenerated on every save, so a rename needs no text patching
			// here; the result of the transform is returned as it is.
			if (XMLHelper.transform(getPathXslt(), sourceUrl, getPathJava(name, "java"), params)) {
				return true;
			} else {
				return false;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}
}
