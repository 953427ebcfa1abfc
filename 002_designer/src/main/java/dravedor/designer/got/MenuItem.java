/*
 * Menu item entity: supplies menuitems/ file locations to the inherited Entity workflow and
 * accepts every delete, save and sync validation hook. Unlike Menu it does not override saveOther
 * and deleteOther, so Entity's versions of those run. Before an SVN save a renamed item's old and
 * new XML paths are recorded as one "old|new" entry.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

/**
 * 菜单项
 */
public class MenuItem extends Entity {
	
	/**
	 * @param _opt 实体操作
	 * @param _doc 待设置的文档
	 */
	public MenuItem(EntityOperation _opt, Document _doc) {
		super(_opt, _doc);
	}
	
	/**
	 * @param _opt 实体操作
	 * @param _id 文档id
	 */
	public MenuItem(EntityOperation _opt, String _id) {
		super(_opt, EntityType.MenuItem, _id);
	}
	
	/**
	 * @param _name 菜单项名称
	 * @return XML文件对应menuitems文件夹的路径
	 */
	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menuitems/" + _name);
	}
	
	/**
	 * @param _name 菜单项名称
	 * @param _ext 文件后缀
	 * @return Java文件对应menuitems文件夹的路径
	 */
	@Override
	protected String getPathJava(String _name, String _ext) {
		String packageName = ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class))
				   		   		  								   .getEntitySimpleName(_name);
		// Generated Java takes a MenuItem_ prefix: a name whose simple name is S maps to
		// getPathJava("menuitems/MenuItem_S", ext).
		return super.getPathJava("menuitems/MenuItem_" + packageName, _ext);
	}

	/**
	 * @return 对于菜单项这个子类为未定义的方法,直接返回
	 */
	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * @return 对于菜单项这个子类为未定义的方法,直接返回
	 */
	@Override
	protected String validateSaveOther() {
		return "";
	}

	/**
	 * @return 对于菜单项这个子类为未定义的方法,直接返回
	 */
	@Override
	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * 保存到SVN前，记录重命名前后的XML文件路径
	 */
	@Override
	protected void beforeSaveForSVN() {
		// Recreated on each call, so when there is no rename, or the old XML file is missing, the
		// list stays empty.
		listFilesForSVN = new ArrayList<String>();
		if (original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName); 
			String newPathXML = getPathXml(newName); 
			if (FileIO.exists(origPathXML))
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			return;
		}
	}
}
