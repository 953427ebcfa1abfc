/*
 * Static helpers over GOT nodes: a property lookup on dom4j elements, detection of enum-valued
 * Default properties, the enum items a TableField or FormItem inherits as JSON strings, and the
 * entity type from an id. They delegate to GOTDom4jUtils, GotXmlDto and the
 * LayeredGOTEntityManager held in ObjectContainer.
 */
package dravedor.gdt.designer.core.toolsgot;

import com.alibaba.fastjson.JSONObject;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT节点的辅助方法(属性、枚举默认值、实体类型)。
 */
public class GOTHelper {

	public static Element getProperty(Element node, String propertyName) {
		return GOTDom4jUtils.getProperty(node, propertyName);
	}

	/**
	 * Default属性取枚举值的节点：枚举类型的TableField和EnumEditor类型的FormItem
	 */
	public static boolean isEnumDefault(GOTNode item) throws VTDException {
		String type = item.getAttributeValue("type");
		return ("TableField".equals(item.getNodeType()) && "Enum".equals(type))
				|| ("FormItem".equals(item.getNodeType()) && "EnumEditor".equals(type));
	}

	/**
	 * 节点继承的枚举(FormItem经其继承的TableField)的各项，每项为JSON：value为项名，label为其Label
	 */
	public static List<String> getDataSourceByTableField(GOTNode item) throws VTDException {
		GOTProperty extendsProperty = item.getProperty("Extends");
		// A FormItem is first redirected through its Extends references, the entity id for the
		// table and the inner id for the field, to a TableField whose own Extends then names the
		// enum.
		if ("FormItem".equals(item.getNodeType())) {
			GOTEntity table = GotXmlDto.getInstance().getEntityById(extendsProperty.getRefEntityId());
			item = table.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", extendsProperty.getRefInnerId()));
			extendsProperty = item.getProperty("Extends");
		}
		List<String> items = new ArrayList<String>();
		// The enum entity is looked up by the TableField's Extends entity id, restricted to
		// EntityType.Enum.
		GOTEntity enumEntity = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Enum, extendsProperty.getRefEntityId());
		for (GOTNode enumItem : enumEntity.selectNodes("./EnumItem")) {
			JSONObject json = new JSONObject();
			json.put("value", enumItem.getName());
			// Each item becomes an object with value and label; NodeGOT.getPropertyItemEditorArray
			// reads back only value.
			json.put("label", enumItem.getProperty("Label").getValue());
			items.add(json.toJSONString());
		}
		return items;
	}

	/**
	 * 按id中的类型号取实体类型，未知时为null
	 */
	public static EntityType getEntityType(String entityId) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
	}
}
