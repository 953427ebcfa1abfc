/*
 * Holds a static table of drag-and-drop rules. Each key is the source node type joined directly to
 * the target node type, and the value names the kind of drop allowed. put spreads one source and
 * one value across several targets.
 */
package info.dravedor.got.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 拖放映射：键为源节点类型加目标节点类型，值为"true"(同一实体内)、"ref"(同一父节点下)或其它("new"，不限)。
 * 拖到分组节点(Forms、MenuItems、Menus、DataTypes)的规则在TreeUi中。
 */
public class FromToMapping {

	/**
	 * Keys have no separator, so TableField dropped on TableIndex becomes "TableFieldTableIndex".
	 * A later put with the same key replaces the earlier value.
	 */
	public static Map<String, String> fromToMap = new HashMap<String, String>();

	static {
		// 表：由字段建索引项、字段组项；排序
		// ("ref"比较父节点的id，只用于父节点有id的节点)
		put("true", "TableField", "TableField", "TableIndex", "TableIndexItem", "TableFieldGroup", "TableFieldGroupItem");
		put("true", "TableIndex", "TableIndex");
		put("true", "TableFieldGroup", "TableFieldGroup");
		put("ref", "TableIndexItem", "TableIndexItem");
		put("ref", "TableFieldGroupItem", "TableFieldGroupItem");
		put("ref", "EnumItem", "EnumItem");
		put("true", "DataTypeArrayItem", "DataTypeArrayItem");
		// 窗体：由表建数据源；由数据源字段建分组、汇总项；数据源和窗体项排序
		put("new", "Table", "FormDataSource");
		put("true", "FormDataSource", "FormDataSource");
		put("true", "FormDataSourceField", "FormDataSourceField", "FormDataSourceGroupBy", "FormDataSourceAggregation");
		put("true", "FormItem", "FormItem");
		// 菜单：菜单和菜单项的引用，子菜单
		put("new", "Menu", "MenuSub", "MenuRefMenuItem");
		put("new", "MenuItem", "MenuSub", "MenuRefMenuItem");
		put("true", "MenuSub", "MenuSub", "MenuRefMenuItem");
		put("true", "MenuRefMenuItem", "MenuSub", "MenuRefMenuItem");
		put("true", "MenuSeperator", "MenuSub", "MenuRefMenuItem");
		// 主菜单排序(实体间的兄弟拖动)
		put("move", "Menu", "Menu");
		// 报表：由表建查询
		put("new", "Table", "ReportQueries", "ReportQuery");
	}

	private static void put(String value, String from, String... tos) {
		for (String to : tos) {
			fromToMap.put(from + to, value);
		}
	}
}
