/*
 * Entity for types without their own class; it only changes where the XML file lives.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * 没有自己实体类的类型（Table、Form、DataType）：只保存XML，位于其类型目录，如datadictionary/tables
 */
public class CommonEntity extends Entity {

	public CommonEntity(EntityOperation operation, Document document) {
		super(operation, document);
	}

	@Override
	protected String getPathXml(String _name) {
		// Strips the length of "/GOT/" (five characters) from the front of the type's XPath,
		// lowercases the rest and puts it before the name. For example, XPath /GOT/A/B gives
		// a/b/<name>.
		return super.getPathXml(entityType.getEntityTypeXPath().substring("/GOT/".length()).toLowerCase() + "/" + _name);
	}
}
