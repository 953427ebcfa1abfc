/*
 * Chooses the Entity subclass for an entity type and strips namespaces from entity names.
 */
package dravedor.designer.core;

import dravedor.designer.got.CommonEntity;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.got.Menu;
import dravedor.designer.got.MenuItem;
import dravedor.designer.got.Report;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 按类型创建实体；实体的简单名称
 */
public class GOTEntityManager {

	public Entity getEntity(EntityOperation operation, EntityType entityType, Document document) {
		// Class and Enum are fully qualified because the simple names would resolve to
		// java.lang.Class and java.lang.Enum. Every other type falls to CommonEntity, and a null
		// type throws NullPointerException.
		switch (entityType) {
		case Class:
			return new dravedor.designer.got.Class(operation, document);
		case Enum:
			return new dravedor.designer.got.Enum(operation, document);
		case Menu:
			return new Menu(operation, document);
		case MenuItem:
			return new MenuItem(operation, document);
		case Report:
			return new Report(operation, document);
		default:
			return new CommonEntity(operation, document);
		}
	}

	/**
	 * 去掉命名空间的名称，如demo.crm.Visit为Visit
	 */
	public String getEntitySimpleName(String name) {
		// With no dot, lastIndexOf gives -1 and the whole name is returned. demo.crm.Visit gives
		// index 8, so the substring starts at 9.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
