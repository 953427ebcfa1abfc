/*
 * Reports mismatches between a node and its resolver definition without changing the node. It
 * lists extra properties, missing properties, and required child types (MinOccurs above zero) that
 * have no child of that name. For entity nodes the matchDTB text goes first. Its checks follow the
 * same order as the repairing validator, but this one only returns messages.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * @Description 属性匹配提示
 *
 */
public class ResolverValidatorPrompt extends ResolverValidator {

	public ResolverValidatorPrompt(GOTEntity entity) {
		super(entity);
	}

	@Override
	public List<String> validateResolver(GOTNode item) throws NavException, VTDException {
		ResolverNode rNode = ResolverNodeFactory.getRNodeByItem(item);
		List<String> propertyNames = item.getPropertys().stream().map(p -> {
			try {
				return p.getName();
			} catch (NavException e) {
				throw new RuntimeException(e);
			}
		}).collect(Collectors.toList());
		List<Element> rPropertyList = rNode.getProperties();
		List<String> result = new ArrayList<String>();

		for (String property : propertyNames) {
			if (matchPropertyRedundant(property, rPropertyList)) {
				result.add(getURL(item) + ":多出:Property:" + property);
			}
		}
		for (Element rProperty : rPropertyList) {
			if (matchPropertyLack(rProperty, propertyNames)) {
				result.add(getURL(item) + ":缺少:Property:" + rProperty.elementText("Name"));
			}
		}

		List<ResolverNode> childResolverNodes = rNode.getChildNodes();
		for (ResolverNode childResolverNode : childResolverNodes) {
			org.dom4j.Element nodeElement = childResolverNode.getNode();
			if (nodeElement != null) {
				org.dom4j.Element infoElement = childResolverNode.getNode().element("Info");
				// A blank MinOccurs skips the child type; only a parsed value above zero makes the
				// child required.
				if (StringUtils.isNotBlank(infoElement.elementText("MinOccurs"))
						&& Integer.parseInt(infoElement.elementText("MinOccurs")) > 0) {
					List<GOTNode> selectNodes = item.selectNodes("./" + childResolverNode.getName());
					if (selectNodes.isEmpty()) {
						result.add(String.format("%s缺少:%s子节点", getURL(item), childResolverNode.getName()));
					}
				}
			}
		}

		// 检查的提示放在最前面
		if (item.isEntityNode()) {
			String dtbInfo = matchDTB(item.getEntity());
			if (!dtbInfo.equals("")) {
				// Placed at index 0 so the entity-level check leads the list.
				result.add(0, getURL(item) + dtbInfo);
			}
		}
		return result;
	}

}
