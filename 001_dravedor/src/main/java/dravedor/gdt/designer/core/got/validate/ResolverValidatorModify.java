/*
 * Compares an edited node with its resolver definition, repairs the node in place, and returns one
 * message per change. The steps run in a fixed order: remove extra properties, add missing ones,
 * add required child nodes, restore the resolver's property order, then fill blank required values
 * with resolver defaults. applyModifier on the owning entity is called after every single edit.
 * Each later step reads the node again only after that call, so it works on the changed node.
 * Nodes that isEditedNode rejects come back with an empty list and no change.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * @Description 属性匹配，多余/缺少Property，调整Property顺序，并且自动修复
 *
 */
@SuppressWarnings("restriction")
public class ResolverValidatorModify extends ResolverValidator {

	public ResolverValidatorModify(GOTEntity entity) {
		super(entity);
	}

	@Override
	public List<String> validateResolver(GOTNode item) throws VTDException {
		List<String> result = new ArrayList<String>();
		if (!isEditedNode(item)) {
			return result;
		}
		ResolverNode rNode = ResolverNodeFactory.getRNodeByItem(item);
		// Snapshot of the names before any edit; both the removal and the missing-property loops
		// compare against this list.
		List<String> propertyNames = item.getPropertys().stream().map(p -> {
			try {
				return p.getName();
			} catch (NavException e) {
				throw new RuntimeException(e);
			}
		}).collect(Collectors.toList());
		List<Element> rPropertyList = rNode.getProperties();
		// 多余节点并移除
		for (String propertyName : propertyNames) {
			if (matchPropertyRedundant(propertyName, rPropertyList)) {
				result.add(getURL(item) + ":多出:Property:" + propertyName + ":已修改");
				item.removeProperty(propertyName);
				// Applied right after each removal so the next lookup or insert sees the changed
				// node.
				item.getEntity().applyModifier();
			}
		}
		// 缺失节点并添加
		GOTProperty extendsPro = item.getProperty("Extends");
		// True only when an Extends property exists and its value is not blank.
		boolean extendsValue = extendsPro == null || StringUtils.isBlank(extendsPro.getValue()) ? false : true;
		for (Element rProperty : rPropertyList) {
			if (matchPropertyLack(rProperty, propertyNames)) {
				result.add(getURL(item) + ":缺少:Property:" + rProperty.elementText("Name") + ":已修改");
				String name = rProperty.elementText("Name");
				String value = "";
				// The resolver Default is used unless Nonblank is "ifExtends" and the node has no
				// Extends value. For example, Nonblank "ifExtends" with a blank Extends inserts an
				// empty Value; any other Nonblank value takes the Default, with null turned into
				// "".
				if (extendsValue || !"ifExtends".equals(rProperty.elementText("Nonblank"))) {
					value = StringUtils.defaultString(rProperty.elementText("Default"));
				}
				String insertProperty = new StringBuilder("<Property>").append("<Name>").append(name).append("</Name>")
						.append("<Value>").append(value).append("</Value>").append("</Property>").toString();
				// The new property follows the nearest earlier resolver property that the node
				// already has. With resolver order A, B, C and a node holding A and C, missing B
				// has index 1, so the loop checks A, finds it, and inserts B after A. Index 0 goes
				// to the head.
				int index = rPropertyList.indexOf(rProperty);
				if (index == 0) {
					item.addPropertyinHead(insertProperty);
				} else {
					while (index > 0) {
						index--;
						String preProName = rPropertyList.get(index).elementText("Name");
						GOTProperty preProperty = item.getProperty(preProName);
						if (preProperty != null) {
							item.addProperty(preProperty, insertProperty);
							break;
						}
					}
				}
				item.getEntity().applyModifier();
			}
		}
		// 缺失子节点添加(含列表)，添加在最后一个之后
		List<ResolverNode> childResolverNodes = rNode.getChildNodes();
		for (ResolverNode childResolverNode : childResolverNodes) {
			org.dom4j.Element nodeElement = childResolverNode.getNode();
			if (nodeElement != null) {
				org.dom4j.Element infoElement = childResolverNode.getNode().element("Info");
				// A child type counts as required only when its Info/MinOccurs is non-blank and
				// parses above zero. It is added only when the node has no direct child of that
				// name.
				if (StringUtils.isNotBlank(infoElement.elementText("MinOccurs"))
						&& Integer.parseInt(infoElement.elementText("MinOccurs")) > 0
						&& item.selectNodes("./" + childResolverNode.getName()).isEmpty()) {
					result.add(getURL(item) + ":缺少子节点:" + childResolverNode.getName() + ":已修改");
					// The child is built with empty second and third arguments, and its XML text
					// is what gets inserted.
					NodeGOT newNode = NodeFactory.createNode(childResolverNode.getName(), "", "");
					String insertNode = newNode.xml.asXML();
					// The new child goes after the last occurrence of the nearest earlier resolver
					// child type that the item already has, else after the head.
					int index = childResolverNodes.indexOf(childResolverNode);
					if (index == 0) {
						item.insertAfterHead(insertNode);
					} else {
						boolean inserted = false;
						while (index > 0 && !inserted) {
							index--;
							ResolverNode preResovNode = childResolverNodes.get(index);
							List<GOTNode> elements = item.selectNodes("./" + preResovNode.getName());
							if (!elements.isEmpty()) {
								// The last match is taken so the new child goes after every
								// existing sibling of that earlier type.
								GOTNode preElement = elements.get(elements.size() - 1);
								preElement.insertAfterElement(insertNode);
								inserted = true;
							}
						}
						// Reached when no earlier resolver child type is present on the node.
						if (!inserted) {
							item.insertAfterHead(insertNode);
						}
					}
					item.getEntity().applyModifier();
				}
			}
		}
		// 调整属性顺序
		if (!result.isEmpty()) {//上级动作执行后，中间结果需要更新
			item.getEntity().applyModifier();
			// Re-read because the removals and insertions above changed which properties exist.
			propertyNames = item.getPropertys().stream().map(p -> {
				try {
					return p.getName();
				} catch (NavException e) {
					throw new RuntimeException(e);
				}
			}).collect(Collectors.toList());
		}
		if (!isSequenceMatch(propertyNames, rPropertyList)) {
			// Each property is saved as its XML fragment under its name and then removed. Only the
			// fragments for resolver names, plus the six Created/Modified ones on entity nodes,
			// are written back.
			Map<String, String> clone = new HashMap<>();
			for (String propertyName : propertyNames) {
				clone.put(propertyName, item.getProperty(propertyName).dumpFragment());
				item.removeProperty(propertyName);
				item.getEntity().applyModifier();
			}
			StringBuilder properties = new StringBuilder();
			for (Element rProperty : rPropertyList) {
				properties.append(clone.get(rProperty.elementText("Name")));
			}
			// On entity nodes the Created/Modified properties follow the resolver ones in this
			// fixed order; defaultString writes "" for any that are absent.
			if(item.isEntityNode()) {
				properties.append(StringUtils.defaultString(clone.get("CreatedDate")));
				properties.append(StringUtils.defaultString(clone.get("CreatedTime")));
				properties.append(StringUtils.defaultString(clone.get("CreatedBy")));
				properties.append(StringUtils.defaultString(clone.get("ModifiedDate")));
				properties.append(StringUtils.defaultString(clone.get("ModifiedTime")));
				properties.append(StringUtils.defaultString(clone.get("ModifiedBy")));
			}
			// The rebuilt block goes in as one insert at the head, after all properties were
			// removed.
			item.addPropertyinHead(properties.toString());
			result.add(getURL(item) + "已调整属性顺序");
			item.getEntity().applyModifier();
		}
		// 修补Nonblank为true，值为空，resolver有Default的情况
		if (!result.isEmpty()) {
			item.getEntity().applyModifier();
		}
		// Read fresh so the value fix below sees the properties after reordering.
		List<GOTProperty> propertys = item.getPropertys();
		for (GOTProperty property : propertys) {
			String nontBlank = rNode.getPropertyValue(property.getName(), "Nonblank");
			// Applies only to properties whose resolver Nonblank is exactly "true" and whose
			// current value is blank.
			if (("true").equals(nontBlank) && !StringUtils.isNotBlank(property.getValue())){
				String defaultValue = rNode.getPropertyValue(property.getName(), "Default");
				if (StringUtils.isBlank(defaultValue)){
					result.add(getURL(item) + "缺少默认值，无法修复");
				} else{
					try {
						property.setValue(defaultValue);
					} catch (IOException e) {
						result.add(getURL(item) + "默认值设置异常");
						Logger.getLogger(ResolverValidatorModify.class).error("默认值设置异常", e);
						// Skips applyModifier and the success message, so a failed set is only
						// reported.
						continue;
					}
					item.getEntity().applyModifier();
					result.add(getURL(item) + "已添加默认值：" + defaultValue);
				}
			}
		}
		return result;
	}
}
