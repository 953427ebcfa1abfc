/*
 * Checks one reference property against the node it points to and returns a numeric code, for node
 * types whose subclasses register which target types each property may reference. Subclass
 * constructors call refer to fill the map. referenceUniformityCheck then tests, in order, the
 * target's type, the property value against the target's name, and StringSize and NumOfDecimals
 * agreement, stopping at the first mismatch. checkNode returns a new empty list that subclasses
 * may extend with whole-node checks.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 各节点类型共用的检查：子类只登记自己的引用属性可以引用哪些节点类型。
 * <ul>
 * <li>1：引用的节点不是登记的类型（未登记的属性不检查类型）</li>
 * <li>2：属性的值不是引用节点的名称；引用TableField时也可以是“字段名.数组项”（组件字段）</li>
 * <li>3、4：节点与引用节点都有StringSize（NumOfDecimals）时两者须相同</li>
 * </ul>
 */
public abstract class AbstractNodeReferenceUniformity implements INodeReferenceUniformity {

	/**
	 * Maps a property name to its allowed target types and is filled only from subclass
	 * constructors. A second refer call for the same property replaces the earlier list.
	 */
	private final Map<String, List<String>> referenceTypes = new HashMap<String, List<String>>();

	/**
	 * 登记属性可以引用的节点类型
	 */
	protected void refer(String propertyName, String... nodeTypes) {
		referenceTypes.put(propertyName, Arrays.asList(nodeTypes));
	}

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenced) {
		List<String> types = referenceTypes.get(property.getName());
		if (types != null && !types.contains(referenced.getNodeType())) {
			return 1;
		}
		String value = property.getValue();
		String name = referenced.getName();
		// Example: the value "Amount.Currency" against a TableField named "Amount" passes as a
		// component field, but "AmountX" fails because the dot is required.
		boolean component = "TableField".equals(referenced.getNodeType()) && value != null && value.startsWith(name + ".");
		if (!StringUtils.equals(value, name) && !component) {
			return 2;
		}
		// The checks run in this order, so a node with both a name mismatch and a size mismatch
		// reports only 2.
		if (differs(node, referenced, "StringSize")) {
			return 3;
		}
		if (differs(node, referenced, "NumOfDecimals")) {
			return 4;
		}
		return 0;
	}

	// 两个节点都有该属性的值且不相同
	private boolean differs(Node node, Node referenced, String propertyName) {
		// A missing property or a blank value on either side means no comparison; for example,
		// "20" against "" is not a difference.
		Property property = node.getProperty(propertyName);
		Property referencedProperty = referenced.getProperty(propertyName);
		return property != null && referencedProperty != null && StringUtils.isNotBlank(property.getValue())
				&& StringUtils.isNotBlank(referencedProperty.getValue()) && !property.getValue().equals(referencedProperty.getValue());
	}

	@Override
	public List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys) {
		// Returns a fresh mutable list so subclasses can call super and add to it.
		return new ArrayList<NodeReferenceResult>();
	}
}
