/*
 * Menu entity: plugs menu file locations into the inherited Entity workflow, with XML under menus/
 * and generated Java under menus/ named by the GOTEntityManager simple name, and answers every
 * validation and extra save/delete hook with success. Before an SVN save it records a renamed
 * menu's old and new XML paths as one "old|new" entry in listFilesForSVN.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

/**
 * 菜单
 */
public class Menu extends Entity {
	
	/**
	 * @param _opt 实体操作
	 * @param _doc 待设置的文档
	 */
	public Menu(EntityOperation _opt, Document _doc) {
		super(_opt, _doc);
	}
	
	/**
	 * @param _opt 实体操作
	 * @param _id 文档id
	 */
	public Menu(EntityOperation _opt, String _id) {
		super(_opt, EntityType.Menu, _id);
	}
	
	/**
	 * @param _name 菜单名称
	 * @return XML文件对应Menu文件夹的路径
	 */
	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menus/" + _name);
	}
	
	/**
	 * @param _name 菜单名称
	 * @param _ext 文件后缀
	 * @return Java文件对应Menu文件夹的路径
	 */
	@Override
	protected String getPathJava(String _name, String _ext) {
		// The Java location uses the simple name resolved by GOTEntityManager, whereas getPathXml
		// uses the name exactly as given.
		String packageName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
											   .getEntitySimpleName(_name); 
		return super.getPathJava("menus/" + packageName, _ext);
	}

	/**
	 * @return 始终返回true
	 */
	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * @return 成功返回空字符串,错误返回错误信息
	 */
	@Override
	protected String validateSaveOther() {
		return "";
	}

	/**
	 * @return 始终返回true
	 */
	@Override
	protected boolean validateSyncOther() {
		return true;
	}
	
	/**
	 * @return 始终返回true
	 */
	@Override
	protected boolean saveOther() {
		return true;
	}
	
	/**
	 * @return 始终返回true
	 */
	@Override
	protected boolean deleteOther() {
		return true;
	}
		
	/**
	 * 保存到SVN前，记录重命名前后的XML文件路径
	 */
	@Override
	protected void beforeSaveForSVN() {
		// Recreated on every call, so a new or unrenamed menu ends with an empty list instead of a
		// previous save's entries.
		listFilesForSVN = new ArrayList<String>();
		if (original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName); 
			String newPathXML = getPathXml(newName); 
			// Only an existing old XML file is recorded; e.g. renaming A to B adds getPathXml("A")
			// + "|" + getPathXml("B").
			if (FileIO.exists(origPathXML))
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			return;
		}
	}	
}
