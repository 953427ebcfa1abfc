/*
 * Supplies drop-down choices for the properties of a relation node inside a data type, and keeps
 * the dependent properties consistent. Choices come from GotXmlDto entity lists: menu items,
 * tables, or the String fields of the table chosen in the Table property. Each list is filtered
 * through isContainsDropList and starts with an empty entry. When the Table property changes, the
 * Field and FilterField properties lose their references and values, unless they already point at
 * the new table.
 */
package dravedor.gdt.designer.core.got.node.datatype;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Branch;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 
 * @ClassName DataTypeRelation
 * @Description 内嵌实体中的关联实体
 */
public class DataTypeRelation extends Branch {

	/**
	 * Hides a node whose fixVisible is false, or whose visible is false when it was created in
	 * another layer. Layer rules follow. In the app layer, a node modified in ext is hidden. In
	 * app, and in ext when the node was modified in ext or app, a dotted id must start with the
	 * current solution name. For example, with solution Sales in layer app, Base.Menu1 is hidden
	 * and Menu1 is kept.
	 */
	private <T extends GOTNode> boolean isContainsDropList(T element) {	
		
		try {
			if (element.hasAttribute("fixVisible") && 
					"false".equals(element.getAttributeValue("fixVisible"))) {
				return false;
			}
			if (element.hasAttribute("visible") && 
					"false".equals(element.getAttributeValue("visible"))) {
				String createLayer = element.getCreatedLayer();
				if (!createLayer.equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer())) {
					return false;
				}
			}
			
			String modifiedLayer = element.getModifiedLayer();
			String id = element.getId();
			if ("app".equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer())) {
				if ("ext".equals(modifiedLayer)) {
					return false;
				}
				if (id.contains(".")) {
					if (!id.startsWith(ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName())) {
						return false;
					}
				}
			} else if ("ext".equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer())) {
				if (("ext".equals(modifiedLayer) || "app".equals(modifiedLayer))
						&& id.contains(".")) {
					if (!id.startsWith(ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName())) {
						return false;
					}
				}
			}
		} catch (Exception e){
			// Any lookup failure is only logged, so the node falls through and stays in the list.
			Logger.getLogger(DataTypeRelation.class).error(e);
		}
		return true;
	}

	private <T extends GOTNode> List<String> filterDropArray(List<T> elements) {
		List<String> array = new ArrayList<String>();
		// The leading empty string offers a blank choice, so the result has at least one entry
		// even when no element passes.
		array.add("");
		for (T element : elements) {
			if (isContainsDropList(element)) {
				array.add(element.getName());
			}
		}
		return array;
	}
	
	private List<String> getMenuItemArray() {
		List<GOTEntity> elements = GotXmlDto.getInstance().getEntityList(EntityType.MenuItem);
		return filterDropArray(elements);
	}
	
	@Override
	public List<String> getPropertyItemEditorArray(String propertyName, 
			String fixedRegular, GOTNode fixedBaseXML) {
		// Field and FilterField draw on the table referenced by this node's own Table property.
		// When that property has no reference, or the name is not handled here, the inherited list
		// is used.
		if ("RefMenuItem".equals(propertyName)) {
			return getMenuItemArray();
		} else if ("Table".equals(propertyName)) {
			List<GOTEntity> tableEleents = GotXmlDto.getInstance().getEntityList(EntityType.Table);
			return filterDropArray(tableEleents);
		} else if ("Field".equals(propertyName) || "FilterField".equals(propertyName)) {
			GOTProperty tableProperty = fixedBaseXML.getProperty("Table");
			if (StringUtils.isNotBlank(tableProperty.getRefEntityId())) {
				GOTEntity tableElement = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, tableProperty.getRefEntityId());
				// Only String-typed table fields are offered for Field and FilterField.
				List<GOTNode> tableFieldElements = tableElement.selectNodes("./TableFields/TableField[@type='String']");
				return filterDropArray(tableFieldElements);
			}
		}
		return super.getPropertyItemEditorArray(propertyName, fixedRegular, fixedBaseXML);
	}
	
	@Override
	public void doAfterPropertyModified(Element property, String ...args) {
		// The inherited handling runs first; this override reacts only to a change of the Table
		// property. Both sibling Property elements, named Field and FilterField, are expected to
		// exist.
		super.doAfterPropertyModified(property, args);
		
		if ("Table".equals(property.elementText("Name"))) {
			Element fieldProperty = (Element) property.getParent()
					.selectSingleNode(String.format("./Property/Name[text()='%s']/..", "Field"));
			Element filterFieldProperty = (Element) property.getParent()
					.selectSingleNode(String.format("./Property/Name[text()='%s']/..", "FilterField"));
			// With a table chosen, each dependent property is reset only if its refentityid
			// differs. A field already picked from the same table survives re-selection.
			if (org.apache.commons.lang3.StringUtils.isNotBlank(property.attributeValue("refentityid"))) {
				String tableRefEntityId = property.attributeValue("refentityid");
				if (!tableRefEntityId.equals(fieldProperty.attributeValue("refentityid"))) {
					Attribute attribute = fieldProperty.attribute("refentityid");
					if (attribute != null) {
						fieldProperty.remove(attribute);
					}
					attribute = fieldProperty.attribute("refinnerid");
					if (attribute != null) {
						fieldProperty.remove(attribute);
					}
					fieldProperty.element("Value").setText("");
				}
				if (!tableRefEntityId.equals(filterFieldProperty.attributeValue("refentityid"))) {
					Attribute attribute = filterFieldProperty.attribute("refentityid");
					if (attribute != null) {
						filterFieldProperty.remove(attribute);
					}
					attribute = filterFieldProperty.attribute("refinnerid");
					if (attribute != null) {
						filterFieldProperty.remove(attribute);
					}
					filterFieldProperty.element("Value").setText("");
				}
			} else {
				Attribute attribute = fieldProperty.attribute("refentityid");
				if (attribute != null) {
					fieldProperty.remove(attribute);
				}
				attribute = fieldProperty.attribute("refinnerid");
				if (attribute != null) {
					fieldProperty.remove(attribute);
				}
				fieldProperty.element("Value").setText("");
				attribute = filterFieldProperty.attribute("refentityid");
				if (attribute != null) {
					filterFieldProperty.remove(attribute);
				}
				attribute = filterFieldProperty.attribute("refinnerid");
				if (attribute != null) {
					filterFieldProperty.remove(attribute);
				}
				filterFieldProperty.element("Value").setText("");
			}
		} 
	}
}
