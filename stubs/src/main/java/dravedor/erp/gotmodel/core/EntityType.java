/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the kinds of GOT entities,
 * named as the entities' root elements.
 */
package dravedor.erp.gotmodel.core;

public enum EntityType {
	Enum("/GOT/DataDictionary/Enums"), DataType("/GOT/DataDictionary/DataTypes"), Table("/GOT/DataDictionary/Tables"),
	Form("/GOT/Forms"), MenuItem("/GOT/MenuItems"), Menu("/GOT/Menus"), Report("/GOT/Reports"), Class("/GOT/Classes");

	private final String entityTypeXPath;

	EntityType(String entityTypeXPath) {
		this.entityTypeXPath = entityTypeXPath;
	}

	/** Where the entities of this type stand in the GOT tree, e.g. /GOT/DataDictionary/Tables. */
	public String getEntityTypeXPath() {
		return entityTypeXPath;
	}
}
