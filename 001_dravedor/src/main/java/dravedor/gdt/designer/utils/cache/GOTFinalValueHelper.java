/*
 * Resolves a property's effective value by walking Extends links. Each step returns the node's own
 * non-blank value; otherwise it follows the Extends reference through the GotXmlDto singleton and
 * repeats on the entity found. A missing reference or an exhausted chain yields an empty string,
 * never null.
 */
package dravedor.gdt.designer.utils.cache;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import info.dravedor.got.model.GotXmlDto;

import org.apache.commons.lang.StringUtils;

/**
 * 属性经Extends继承得到的最终值：节点自己的值为空时，取其Extends引用的实体(有refinnerid时为其中的节点)的最终值。
 */
public class GOTFinalValueHelper {

	public static String getFinalValue(GOTNode node, String propertyName) throws VTDException {
		// 继承链最长按20层算，防止循环继承
		for (int depth = 0; node != null && depth < 20; depth++) {
			GOTProperty property = node.getProperty(propertyName);
			if (property != null && StringUtils.isNotBlank(property.getValue())) {
				return property.getValue();
			}
			GOTProperty extendsProperty = node.getProperty("Extends");
			// A node without Extends, or with a blank refentityid, ends the chain with "".
			if (extendsProperty == null || StringUtils.isBlank(extendsProperty.getRefEntityId())) {
				return "";
			}
			GOTEntity entity = GotXmlDto.getInstance().getEntityById(extendsProperty.getRefEntityId());
			String refInnerId = extendsProperty.getRefInnerId();
			node = entity == null || StringUtils.isBlank(refInnerId) ? entity
					: entity.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
		}
		return "";
	}

	/**
	 * 报表节点(ReportField经Extends引用扩展数据类型或枚举)的最终值
	 */
	public static String getReprotFinalValue(GOTNode node, String propertyName) throws VTDException {
		// Resolution is identical to getFinalValue.
		return getFinalValue(node, propertyName);
	}
}
