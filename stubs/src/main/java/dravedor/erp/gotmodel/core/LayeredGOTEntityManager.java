/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: facts about entities across the
 * layers.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

public class LayeredGOTEntityManager {

	private static final String[] TYPE_CODES = { "10", "20", "30", "40", "50", "60", "73", "80" };
	private static final EntityType[] TYPES = { EntityType.Enum, EntityType.DataType, EntityType.Table,
			EntityType.Form, EntityType.MenuItem, EntityType.Menu, EntityType.Report, EntityType.Class };

	/** The code of the type in ids, e.g. 30 for Table. */
	public String getTypeCode(EntityType type) {
		return TYPE_CODES[Arrays.asList(TYPES).indexOf(type)];
	}

	/** The type from the id's code after any namespace (10 Enum ... 80 Class), or null for an unknown code. */
	public EntityType getEntityType(String entityId) {
		String id = GOTDom4jUtils.isNamespaceId(entityId) ? entityId.substring(entityId.lastIndexOf('.') + 1)
				: entityId;
		for (int i = 0; i < TYPE_CODES.length; i++) {
			if (id.startsWith(TYPE_CODES[i])) {
				return TYPES[i];
			}
		}
		return null;
	}
}
