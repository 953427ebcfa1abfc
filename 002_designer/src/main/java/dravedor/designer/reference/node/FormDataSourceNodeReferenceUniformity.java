/*
 * Adds a whole-node check for form data sources to the shared reference check. Child field and
 * field-group references must point into the same entity that the data source's Table property
 * points to. checkNode starts from the parent's empty list and reads the Table property's
 * refentityid. When that id is present, it walks both child collections by XPath and adds one
 * result for each child whose reference names another entity.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;

import java.util.List;

import org.dom4j.Element;

/**
 * 表单数据源：Table引用表，JoinSource、PivotSource引用本表单数据源，PivotColumn、PivotAggregateColumn引用表字段
 */
public class FormDataSourceNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public FormDataSourceNodeReferenceUniformity() {
		refer("Table", "Table");
		refer("JoinSource", "FormDataSource");
		refer("PivotSource", "FormDataSource");
		refer("PivotColumn", "TableField");
		refer("PivotAggregateColumn", "TableField");
	}

	/**
	 * 数据源字段的Field和字段分组的FieldGroup须引用数据源的表（Table属性的refentityid）中的节点，
	 * 引用了其他实体时记为数据源的表中不存在该内部节点
	 */
	@Override
	public List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys) {
		List<NodeReferenceResult> results = super.checkNode(node, entitys);
		Property table = node.getProperty("Table");
		// Without a Table property or its refentityid, nothing is compared and an empty list is
		// returned.
		Attribute tableId = table == null ? null : table.getAttribute("refentityid");
		if (tableId != null) {
			checkChildren(node, "FormDataSourceFields/FormDataSourceField", "Field", tableId.getValue(), results);
			checkChildren(node, "FormDataSourceFieldGroups/FormDataSourceFieldGroup", "FieldGroup", tableId.getValue(), results);
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	private void checkChildren(Node node, String xpath, String propertyName, String tableId, List<NodeReferenceResult> results) {
		for (Element child : (List<Element>) node.getElement().selectNodes(xpath)) {
			// Only the first Property child with the matching Name is examined for each child
			// node.
			Element property = (Element) child.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
			String refEntityId = property == null ? null : property.attributeValue("refentityid");
			// Children with no such property or no refentityid are skipped. For example, a table
			// id T1 with a child reference to T2 yields one result that carries T1 and the child's
			// refinnerid.
			if (refEntityId != null && !refEntityId.equals(tableId)) {
				NodeReferenceResult result = new NodeReferenceResult(child.attributeValue("id"), propertyName, ResultType.ReferenceEntityInnerNodeNonExistent);
				result.setReferenceEntityId(tableId);
				result.setReferenceEntityInnerId(property.attributeValue("refinnerid"));
				results.add(result);
			}
		}
	}
}
