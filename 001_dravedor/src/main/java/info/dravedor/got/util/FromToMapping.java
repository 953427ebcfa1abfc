// SKELETON
package info.dravedor.got.util;

import java.util.Map;

/**
 * 拖放映射：键为源节点类型加目标节点类型，值为"true"(同一实体内)、"ref"(同一父节点下)或其它。
 */
public class FromToMapping {

	public static Map<String, String> fromToMap;
}
