/*
 * Groups the string values for context menu actions, such as opening a window, showing XML,
 * saving, syncing and deleting.
 */
package dravedor.gdt.designer.core;

public class ResovlerContextMenuValue {

	public static String NEWWINDOW = "NewWindow";
	public static String SHOWXML = "ShowXML";
	public static String ADD = "New";
	public static String DUPLICATE = "Duplicate";
	public static String SAVE = "Save";
	public static String SYNC = "Sync";
	public static String RESTORE = "Restore";
	public static String DELETE = "Delete";

}
