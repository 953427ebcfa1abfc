/*
 * Validates the value of each Property of a node by calling validateProperty on the NodeGOT that
 * NodeFactory returns for the node's dom4j element. Each reported error becomes one message naming
 * the property.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.gdt.designer.core.event.ValidationResult;
import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * @Description 属性校验
 *
 */
public class ResolverValidatorValue extends ResolverValidator {

	private final String innerUrl = "/Properties/Property/";

	private Element entityElement;

	public ResolverValidatorValue(GOTEntity entity) {
		super(entity);
		// Converted once, here; each validateResolver call then looks nodes up in this stored
		// element.
		this.entityElement = entity.toElement();
	}

	@Override
	public List<String> validateResolver(GOTNode gotNode) throws NavException, VTDException {
		// Finds the node's element in the stored tree by its entity XPath.
		Element item = (Element) this.entityElement.selectSingleNode(gotNode.getEntityXPath());
		List<String> result = new ArrayList<String>();
		Element properties = item.element("Properties");
		// A node without a Properties element yields an empty list.
		if (properties == null) {
			return result;
		}
		NodeGOT node = NodeFactory.getNode(item);
		List<Element> propertyList = properties.elements("Property");
		for (Element property : propertyList) {
			final ValidationResultEvent vre = node.validateProperty(property);
			// A missing event or result list means no errors for that property.
			if (vre == null || vre.results == null) continue;
			for (ValidationResult r : vre.results) {
				// For a property named Code this gives the node URL, then
				// "/Properties/Property/Code:", then the error text.
				result.add(getURL(gotNode) + innerUrl  + property.elementText("Name") + ":" + r.errorMessage);
			}
		}
		return result;
	}

}
