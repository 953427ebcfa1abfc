/*
 * Returns, in a map under "flabel", the text to display for one property of a node. A blank value
 * falls back to GOTFinalValueHelper's final value, wrapped in 【】 and flagged with
 * "ifExtend"="true". The Default of an enum-default item is replaced by its enum label.
 */
package info.dravedor.got.tool;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.core.got.node.NodeType;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;
import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GetPropertieValue {
	public static Map<String, String> getValue(GOTNode item, GOTProperty property) {
		Map<String, String> map = new HashMap<>();
		try {

			// 获取显示值
			String flabel = property.getValue();
			if (StringUtils.isBlank(flabel)) {
				GOTEntity entity = item.getEntity();
				// With no entity the label is empty and "ifExtend" is absent.
				if (entity == null) {
					map.put("flabel", "");
					return map;
				}

				Boolean isError = false;
				if (entity.getNodeType().equals(NodeType.REPORT)) {// 如果是报表
					flabel = GOTFinalValueHelper.getReprotFinalValue(item, property.getName());
				} else {
					flabel = GOTFinalValueHelper.getFinalValue(item, property.getName());
				}

				if (!isError && !"".equals(flabel) && !"null".equals(flabel) && flabel != null) {

					flabel = "【" + flabel + "】";
					map.put("ifExtend", "true");
				} else if ("null".equals(flabel)) {
					flabel = "";
				}
			} else if (property.getName().equals("Default") && GOTHelper.isEnumDefault(item)) {
				List<String> eitems = GOTHelper.getDataSourceByTableField(item);
				// 枚举值
				for (String eitem : eitems) {
					JSONObject jsonObject = JSONObject.parseObject(eitem);
					// Each enum item is a JSON string; {"value":"1","label":"Yes"} turns a stored
					// "1" into "Yes", and with no match the raw value is kept.
					if (jsonObject.getString("value").equals(flabel)) {
						flabel = jsonObject.getString("label");
						break;
					}
				}
			}

			map.put("flabel", flabel);

		} catch (Exception e) {
			// On any exception the error is logged and the map is returned as filled so far,
			// possibly without "flabel".
			Logger.getLogger(GetPropertieValue.class).error("", e);
		}
		return map;
	}
}
