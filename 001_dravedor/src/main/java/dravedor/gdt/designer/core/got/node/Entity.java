/*
 * Runs the checks an entity must pass before promotion. validateBeforePromote runs the attribute
 * check, then the other-rules check, then the Properties of each node in the entity, and stops at
 * the first result that is not INFO_TRUE. validateAttributes, validateOther and
 * isNeedValidateOnSave are overridable hooks that accept everything here.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.toolsgot.Macros;

import java.util.List;

import org.dom4j.Element;

/**
 * 实体节点(Table、Form、Enum ...)：提升和保存前的校验，结果为"true"或"false:提示"。
 */
public class Entity extends NodeGOT {

	protected String validateAttributes() {
		return Macros.INFO_TRUE;
	}

	protected String validateOther() {
		return Macros.INFO_TRUE;
	}

	/**
	 * 校验一个节点的属性(isNeedValidateOnSave的)，由validateBeforePromote对实体及其下每个节点调用
	 */
	@SuppressWarnings("unchecked")
	protected String validateProperties(Element nodeBeValidated) {
		// Each node gets its own NodeGOT subclass, so that node's validateProperty rules apply
		// rather than the entity's.
		NodeGOT node = NodeFactory.getNode(nodeBeValidated);
		for (Element property : (List<Element>) nodeBeValidated.selectNodes("./Properties/Property")) {
			ValidationResultEvent event = isNeedValidateOnSave(property) ? node.validateProperty(property) : null;
			if (event != null && event.results != null && !event.results.isEmpty()) {
				// Only the first error is reported: for node Foo and property Label the text is
				// INFO_FALSE, ':', 'Foo.Label', then the message with no separator.
				return Macros.INFO_FALSE + ":" + nodeBeValidated.attributeValue("name") + "."
						+ property.elementText("Name") + event.results.get(0).errorMessage;
			}
		}
		return Macros.INFO_TRUE;
	}

	protected Boolean isNeedValidateOnSave(Element property) {
		return true;
	}

	/**
	 * 依次校验属性(attribute)、其他规则和每个节点的Property，返回第一个不通过的结果
	 */
	@SuppressWarnings("unchecked")
	public String validateBeforePromote() {
		String result = validateAttributes();
		if (Macros.INFO_TRUE.equals(result)) {
			result = validateOther();
		}
		// descendant-or-self includes the entity itself when it has Properties; if an earlier
		// check failed, the loop condition skips every node.
		List<Element> nodes = xml.selectNodes("descendant-or-self::*[Properties]");
		for (int i = 0; i < nodes.size() && Macros.INFO_TRUE.equals(result); i++) {
			result = validateProperties(nodes.get(i));
		}
		return result;
	}
}
