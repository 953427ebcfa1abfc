/*
 * Checks one node's attributes against its resolver definition and returns messages, each prefixed
 * with getURL(item). Attributes on the item that matchAttrRedundant flags are reported as extra,
 * and resolver attributes marked required that matchAttrLack flags are reported as missing. A
 * FormItem of type FieldGroup also gets the matchATTRFieldGroup text.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.PilotException;

import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * @Description 属性匹配，多余/缺少Attribute
 *
 */
public class ResolverValidatorAttrMatch extends ResolverValidator{

	public ResolverValidatorAttrMatch(GOTEntity entity) {
		super(entity);
	}

	@Override
	public List<String> validateResolver(GOTNode item) throws PilotException, NavException {
		ResolverNode rNode = ResolverNodeFactory.getRNodeByItem(item);
		Map<String, String> attrs = item.getAttributes();
		List<Element> rAttrs = rNode.getAttributes();
		List<String> result = new ArrayList<String>();
		for (String key : attrs.keySet()) {
			if (matchAttrRedundant(key, rAttrs)) {
				result.add(getURL(item) + ":多出ATTR:" + key);
			}
		}
		for (Element rAttr : rAttrs) {
			// Only resolver attributes whose Use text is exactly "required" are checked for
			// absence, so optional or unmarked ones are never reported as missing.
			if ("required".equals(rAttr.elementText("Use"))) {
				if (matchAttrLack(rAttr, attrs)) {
					result.add(getURL(item) + ":缺少ATTR:" + rAttr.elementText("Name"));
				}
			}
		}

		if ("FormItem".equals(item.getNodeType())
				&& "FieldGroup".equals(item.getAttributeValue("type"))) {
			String refInfo = matchATTRFieldGroup(item);
			if (refInfo != "") {
				// Inserted at index 0 so the FieldGroup message comes before every extra or
				// missing attribute message.
				result.add(0, getURL(item) + refInfo);
			}
		}
		return result;
	}

}
