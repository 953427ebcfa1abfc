/*
 * Names nine node kinds as public static string fields, each holding the kind in mixed case, e.g.
 * MENUITEM holds "MenuItem".
 */
package dravedor.gdt.designer.core.got.node;

public class NodeType {
	
	public static String ENUM = "Enum";
	public static String DATATYPE = "DataType";
	public static String TABLE = "Table";
	public static String FORM = "Form";
	public static String MENUITEM = "MenuItem";
	public static String MENU = "Menu";
	public static String MAP = "Map";
	public static String QUERY = "Query";
	public static String REPORT = "Report";

}
