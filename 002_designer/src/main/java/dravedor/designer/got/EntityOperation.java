/*
 * Operation an Entity is built for; the base deleteOther deletes Java files only for Delete.
 */
package dravedor.designer.got;

/**
 * 实体操作
 */
public enum EntityOperation {
	Save, Delete, Sync
}
