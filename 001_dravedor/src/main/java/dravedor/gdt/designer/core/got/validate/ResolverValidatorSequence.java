/*
 * Reports a property-order difference between a node and its resolver definition. The order is
 * checked only when the node's set of property names fully matches the resolver's. Any extra or
 * missing property suppresses the order message entirely.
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

import org.dom4j.Element;

/**
 * @Description 属性顺序匹配
 *
 */
public class ResolverValidatorSequence extends ResolverValidator {

	public ResolverValidatorSequence(GOTEntity entity) {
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
		List<String> result = new ArrayList<>();

		// Set to false on the first extra or missing property found; each loop stops at its first
		// hit.
		Boolean isMatch = true;
		for (String property : propertyNames) {
			if (matchPropertyRedundant(property, rPropertyList)) {
				isMatch = false;
				break;
			}
		}
		for (Element rProperty : rPropertyList) {
			if (matchPropertyLack(rProperty, propertyNames)) {
				isMatch = false;
				break;
			}
		}
		// Example: resolver A, B and node B, A pass both set checks, so an order mismatch gives
		// one message; node A, B, X gives none here.
		if (isMatch && !isSequenceMatch(propertyNames, rPropertyList)) {
			result.add(getURL(item) + ":属性顺序不一致");
		}
		return result;
	}

}
