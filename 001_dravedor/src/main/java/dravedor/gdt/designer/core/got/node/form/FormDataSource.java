/*
 * Maintains a form data source node in a dom4j XML model and keeps its XML, its entity-wide id
 * counter and its SWT tree in step as its properties change. Setting the Table property rebuilds
 * the field and field-group lists from the table definition, empties the group-by and aggregation
 * sections, and redraws the matching tree branches. Other property changes guard against
 * JoinSource cycles, reset permission flags for some join types, and clear or re-link pivot
 * settings. Edits to the node, to its Table property and deletion of the node are refused when the
 * node was created in a layer other than the current one. It also supplies choice lists for the
 * pivot properties.
 */
package dravedor.gdt.designer.core.got.node.form;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.event.ValidationResult;
import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Designer node for a form data source; `this.xml` is its element, whose parent holds the sibling
 * FormDataSource elements that join and pivot references point to by id.
 */
public class FormDataSource extends Inner {

	/**
	 * Runs after any property edit and branches on the property's Name text; the branches are
	 * separate ifs, but only one can match a given Name.
	 */
	@Override
	public void doAfterPropertyModified(Element property, String... args) {
		super.doAfterPropertyModified(property, args);

		// A Table property without refentityid has no table to copy from, so the method returns
		// and the existing fields are left alone.
		if (property.elementText("Name").equals("Table")) {
			if (property.attribute("refentityid") == null)
				return;

			// Field groups are read here but only used after all fields are built, so fields take
			// the lower inner ids.
			GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table,
					property.attributeValue("refentityid"));

			List<GOTNode> tableGroups = table.selectNodes("./TableFieldGroups/TableFieldGroup");
			try {
				// A missing Temporary property yields "", which matches neither branch and leaves
				// the four Allow flags and DataSourceType unchanged; a VTDException is rethrown
				// unchecked.
				String temporary = table.hasProperty("Temporary") ? table.getProperty("Temporary").getValue() : "";

				if (temporary.equals("true")) {
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowEdit").element("Value").setText("false");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowAdd").element("Value").setText("false");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowDelete").element("Value").setText("false");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowSave").element("Value").setText("false");

					GOTHelp.getPPAttElement(this.xml, "Name", "DataSourceType").element("Value")
					    .setText("Temporary");

				} else if (temporary.equals("false")) {
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowEdit").element("Value").setText("true");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowAdd").element("Value").setText("true");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowDelete").element("Value").setText("true");
					GOTHelp.getPPAttElement(this.xml, "Name", "AllowSave").element("Value").setText("true");

				}

			} catch (VTDException e1) {
				throw new RuntimeException(e1);
			}

			// Every rebuilt container and field group is stamped with the current layer as both
			// creator and last modifier.
			String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
			Element formDataSourceFields = this.xml.element("FormDataSourceFields");
			// Existing fields are removed rather than merged, so any manual field edits are lost
			// when the table changes; removal runs over the list returned by selectNodes, not over
			// the live child list.
			this.xml.selectNodes("./FormDataSourceFields/FormDataSourceField")
			.forEach(node -> formDataSourceFields.remove((Element) node));
			formDataSourceFields.addAttribute("createdLayer", currentLayer);
			formDataSourceFields.addAttribute("modifiedLayer", currentLayer);

			Element fieldGroups = this.xml.element("FormDataSourceFieldGroups");
			this.xml.selectNodes("./FormDataSourceFieldGroups/FormDataSourceFieldGroup")
			.forEach(node -> fieldGroups.remove((Element) node));
			fieldGroups.addAttribute("createdLayer", currentLayer);
			fieldGroups.addAttribute("modifiedLayer", currentLayer);

			// The counter is stored on the owning entity and shared by all its inner nodes; each
			// new field or group takes one value and the final value is written back further down.
			// A missing or non-numeric attribute makes Integer.valueOf throw
			// NumberFormatException.
			int nextInnerId = Integer.valueOf(NodeGOT.getEntity(this.xml).attributeValue("nextInnerId"));

			String pluginId = "";
			// Ids get a prefix only when the table comes from the plg layer while the node two
			// levels up was created in app. The prefix is the table id up to and including its
			// last dot, so table id "a.b.T" with counter 12 gives field id "a.b.12".
			if (table.getAttributeValue("createdLayer").equals("plg") && "app".equals(this.xml.getParent().getParent().attributeValue("createdLayer"))) {
				pluginId = table.getId();
				pluginId = pluginId.substring(0, pluginId.lastIndexOf(".") + 1);
			}

			List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
			for (GOTNode tableField : tableFields) {


				// The resolver maps the table field's type to the node name and Type info used to
				// create the matching FormDataSourceField node.
				ResolverNode rNode = ResolverNodeFactory.getResolverNode("FormDataSourceField",
						tableField.getAttributeValue("type"));
				String name = rNode.getNode().attributeValue("name");
				String type = rNode.getInfoValue("Type");


				// A Component field is expanded first: each item of the data type named by its
				// Extends property becomes its own field, and the component field itself is still
				// added afterwards.
				if (tableField.getAttributeValue("type").equals("Component")) {

					GOTProperty extendspro = tableField.getProperty("Extends");
					// A blank Extends reference skips the expansion, so only the component field
					// itself is added.
					if (StringUtils.isNotBlank(extendspro.getRefEntityId())) {
						GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType,
								extendspro.getRefEntityId());
						List<GOTNode> elements = dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");

						for (GOTNode arrayItem : elements) {
							GOTProperty refDataTypePro = arrayItem.getProperty("RefDataType");

							GOTEntity refDataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType,
									refDataTypePro.getRefEntityId());
							ResolverNode itemRNode = ResolverNodeFactory.getResolverNode("FormDataSourceField",
									refDataType.getAttributeValue("type"));
							String itemName = itemRNode.getNode().attributeValue("name");
							String itemType = itemRNode.getInfoValue("Type");

							// Each item follows the same sequence as plain fields: create,
							// doBeforeInsert, set attributes, detach and add under
							// FormDataSourceFields, then doAfterInsert.
							NodeGOT newNode = NodeFactory.createNode(itemName, itemType, "");
							newNode.doBeforeInsert();
							// The item field is named "<tableField>.<item>", for example
							// "Address.City", and that name is also written as the Field property
							// value.
							newNode.xml.addAttribute("name",
									String.valueOf(tableField.getName()) + "." + arrayItem.getName());
							newNode.xml.addAttribute("type", refDataType.getAttributeValue("type"));
							List<Element> pro = GOTHelp.getPPAttElementList(newNode.xml, "Name", "Field");
							// The first Field property links the new field to the table entity and
							// to the component table field's id, not to the array item.
							pro.get(0).addAttribute("refentityid", property.attributeValue("refentityid"));
							pro.get(0).addAttribute("refinnerid", tableField.getId());
							pro.get(0).element("Value").setText(newNode.xml.attributeValue("name"));
							// Item fields consume counter values before the component field, so a
							// component with two items and a counter at 20 gets items 20 and 21
							// and the component 22.
							newNode.xml.addAttribute("id", String.valueOf(pluginId)
									+ String.valueOf(nextInnerId));

							nextInnerId++;
							// detach() leaves the element without a parent, which dom4j requires
							// before it can be added under FormDataSourceFields.
							formDataSourceFields.add((Node) newNode.xml.detach());
							newNode.doAfterInsert();
						}
					}
				}

				NodeGOT newNode = NodeFactory.createNode(name, type, "");

				// The editOnCreate attribute is written only when the created node reports it.
				if (newNode.editOnCreate()) {
					newNode.xml.addAttribute("editOnCreate", "true");
				}

				newNode.doBeforeInsert();
				newNode.xml.attributeValue("name", tableField.getName());
				List<Element> pro = GOTHelp.getPPAttElementList(newNode.xml, "Name", "Field");
				newNode.xml.addAttribute("name", tableField.getName());
				// The Field property points back to the source table and table field, and its
				// value is the field name, for example "Amount".
				pro.get(0).addAttribute("refentityid", property.attributeValue("refentityid"));
				pro.get(0).addAttribute("refinnerid", tableField.getId());
				pro.get(0).element("Value").setText(tableField.getName());
				newNode.xml.addAttribute("type", tableField.getAttributeValue("type"));
				// With no plugin prefix and the counter at 12, the id is simply "12".
				String id = String.valueOf(pluginId) + String.valueOf(nextInnerId);

				newNode.xml.addAttribute("id", id);
				nextInnerId++;

				formDataSourceFields.add((Node) newNode.xml.detach());
				newNode.doAfterInsert();
			}


			// Each table field group becomes a FormDataSourceFieldGroup whose FieldGroup property
			// references the table group. Group ids use the bare counter without the plugin
			// prefix, and no insert hooks are called for them.
			for (GOTNode tableGroup : tableGroups) {
				NodeGOT newNode = NodeFactory.createNode("FormDataSourceFieldGroup", "", "");
				Element temp = newNode.xml;
				temp.addAttribute("createdLayer", currentLayer);
				temp.addAttribute("modifiedLayer", currentLayer);

				temp.addAttribute("name", tableGroup.getName());

				List<Element> pro = GOTHelp.getPPAttElementList(temp, "Name", "FieldGroup");
				pro.get(0).addAttribute("refentityid", property.attributeValue("refentityid"));
				pro.get(0).addAttribute("refinnerid", tableGroup.getId());
				pro.get(0).element("Value").setText(tableGroup.getName());

				temp.addAttribute("id", String.valueOf(nextInnerId));

				nextInnerId++;

				fieldGroups.add((Node) temp.detach());
			}


			// Group-by and aggregation items are removed and nothing is added back; the relation
			// section in the XML is left untouched.
			Element formDataSourceGroupBy = this.xml.element("FormDataSourceGroupBy");
			this.xml.selectNodes("./FormDataSourceGroupBy/FormDataSourceGroupByItem")
			.forEach(node -> formDataSourceGroupBy.remove((Element) node));
			formDataSourceGroupBy.addAttribute("createdLayer", currentLayer);
			formDataSourceGroupBy.addAttribute("modifiedLayer", currentLayer);


			Element formDataSourceAggregation = this.xml.element("FormDataSourceAggregation");
			this.xml.selectNodes("./FormDataSourceAggregation/FormDataSourceAggregationItem")
			.forEach(node -> formDataSourceAggregation.remove((Element) node));
			formDataSourceAggregation.addAttribute("createdLayer", currentLayer);
			formDataSourceAggregation.addAttribute("modifiedLayer", currentLayer);


			// Writing the counter back lets later inserts anywhere in the entity continue after
			// the ids used here.
			NodeGOT.getEntity(this.xml).addAttribute("nextInnerId", String.valueOf(nextInnerId));


			// The tree is refreshed only if this element has a live tree item. Child items are
			// found by their label text, deleted, and rebuilt from the current XML sections in a
			// fixed order: fields, field groups, relation, group-by, aggregation.
			TreeItem treeItem = FormDataSyn.getTreeItrmByElement(xml, null);
			if (treeItem != null && !treeItem.isDisposed()) {
				TreeItem itemFields = null, itemFieldGroups = null, Relation = null, groupBy = null,
						aggregation = null;
				TreeItem[] items = treeItem.getItems();
				if (items != null) {

					for (TreeItem item : items) {
						if (item.getText().equals("Fields")) {
							itemFields = item;
						} else if (item.getText().equals("FieldGroups")) {
							itemFieldGroups = item;
						} else if (item.getText().equals("Relation")) {
							Relation = item;
						} else if (item.getText().equals("GroupBy")) {
							groupBy = item;
						} else if (item.getText().equals("Aggregation")) {
							aggregation = item;
						}
					}

					FormDataSyn.deleteOneTreeItem(itemFields);
					FormDataSyn.deleteOneTreeItem(itemFieldGroups);
					FormDataSyn.deleteOneTreeItem(Relation);
					FormDataSyn.deleteOneTreeItem(groupBy);
					FormDataSyn.deleteOneTreeItem(aggregation);

					FormDataSyn.actionSyn(treeItem, this.xml.element("FormDataSourceFields"), 0, true);
					FormDataSyn.actionSyn(treeItem, this.xml.element("FormDataSourceFieldGroups"), 0, true);

					FormDataSyn.actionSyn(treeItem, this.xml.element("FormDataSourceRelation"), 0, true);
					FormDataSyn.actionSyn(treeItem, this.xml.element("FormDataSourceGroupBy"), 0, true);
					FormDataSyn.actionSyn(treeItem, this.xml.element("FormDataSourceAggregation"), 0, true);
				}
			}

		}

		// A JoinSource change whose chain leads back to this node is undone: the user is alerted,
		// and the innerid and the displayed value are cleared.
		if (property.elementText("Name").equals("JoinSource")) {
			String s = args[0];
			if (property.attribute("innerid") != null) {
				if (isDeadLock(this.xml.attributeValue("id"), property.attributeValue("innerid"))) {
					GOTMessageDialog.alert("JoinSource 循环引用");
					property.remove(property.attribute("innerid"));
					property.element("Value").setText("");
					return;
				}
			}
		}

		// InnerJoin, ExistJoin and NotExistJoin turn off edit, add, delete and save; any other
		// join type leaves those flags as they are.
		if (property.elementText("Name").equals("JoinType")) {
			String value = property.elementText("Value");
			if (isNormalType(value)) {
				GOTHelp.getPPAttElement(this.xml, "Name", "AllowEdit").element("Value").setText("false");
				GOTHelp.getPPAttElement(this.xml, "Name", "AllowAdd").element("Value").setText("false");
				GOTHelp.getPPAttElement(this.xml, "Name", "AllowDelete").element("Value").setText("false");
				GOTHelp.getPPAttElement(this.xml, "Name", "AllowSave").element("Value").setText("false");
			}
		}
		
		// Leaving Pivot blanks the pivot settings; only PivotSource is null-checked, while the
		// other three properties are expected to exist.
		if (property.elementText("Name").equals("DataSourceType")) {
			if (!"Pivot".equals(property.elementText("Value"))) {
				Element element = GOTHelp.getPPAttElement(this.xml, "Name", "PivotSource");
				if (element != null) {
					element.element("Value").setText("");	
				}
				GOTHelp.getPPAttElement(this.xml, "Name", "PivotColumn").element("Value").setText("");
				GOTHelp.getPPAttElement(this.xml, "Name", "PivotAggregateType").element("Value").setText("");
				GOTHelp.getPPAttElement(this.xml, "Name", "PivotAggregateColumn").element("Value").setText("");
			}
				
		}
		
		String propertyName = property.elementText("Name");
		// The chosen pivot column is matched by name against the fields of the data source named
		// by PivotSource, and that field's table and field references are copied onto this
		// property. Without a PivotSource innerid, or without a matching field, the references
		// stay unchanged.
		if (propertyName.equals("PivotColumn") || propertyName.equals("PivotAggregateColumn")) {
			Element pivotSourceProperty = GOTDom4jUtils.getProperty(xml, "PivotSource");
			if (pivotSourceProperty != null && StringUtils.isNotBlank(pivotSourceProperty.attributeValue("innerid"))) {
				Element pivotDataSource = (Element) this.xml.getParent().selectSingleNode(String.format("./FormDataSource[@id='%s']", pivotSourceProperty.attributeValue("innerid")));
				Element refDataSourceField = (Element) pivotDataSource.selectSingleNode(String.format("./FormDataSourceFields/FormDataSourceField[@name='%s']", property.elementText("Value")));
				if (refDataSourceField != null) {
					Element fieldProperty = GOTDom4jUtils.getProperty(refDataSourceField, "Field");
					property.addAttribute("refentityid", fieldProperty.attributeValue("refentityid"));
					property.addAttribute("refinnerid", fieldProperty.attributeValue("refinnerid"));
				}
			}
		}
	}

	/**
	 * Moves the named property from base into tar's Properties element; if base has no such
	 * property nothing happens.
	 */
	private void addProperty(Element base, Element tar, String name) {
		Element temp = GOTHelp.getPPAttElement(base, "Name", name);
		if (temp != null) {
			Element properties = tar.element("Properties");
			properties.add((Node) temp.detach());
		}
	}

	// Follows the JoinSource chain starting at joinId and reports whether it leads back to srcId.
	@SuppressWarnings("unchecked")
	private Boolean isDeadLock(String srcId, String joinId) {
		// Each step looks up the joined sibling by id and follows its JoinSource innerid. For
		// example, srcId "5" and joinId "7", where node 7 joins "5", returns true. A chain that
		// ends without an innerid returns false, and a missing or duplicated id throws Error.
		List<Element> itemList = this.xml.getParent()
				.selectNodes(new StringBuilder("FormDataSource[@id='").append(joinId).append("']").toString());
		if (itemList != null && itemList.size() != 0) {
			if (itemList.size() > 1)
				throw new Error("GOT错误 存在Id号相同的FormDataSource");
			Element item = itemList.get(0);
			List<Element> joinPro = GOTHelp.getPPAttElementList(item, "Name", "JoinSource");
			if (joinPro.get(0).attribute("innerid") == null)
				return false;
			String loopId = joinPro.get(0).attributeValue("innerid");
			if (loopId.equals(srcId))
				return true;
			else
				return isDeadLock(srcId, loopId);
		} else
			throw new Error("GOT错误 找不到引用的FormDataSource");
	}

	/**
	 * Returns true only for the three join types that make a data source read-only when chosen.
	 */
	private Boolean isNormalType(String value) {
		if (value.equals("InnerJoin") || value.equals("ExistJoin") || value.equals("NotExistJoin"))
			return true;
		else
			return false;
	}

	/**
	 * Builds a new FormDataSource node for a drop and fills its Table value with the dropped
	 * element's name; only the text is set, no refentityid.
	 */
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		NodeGOT node = super.doAccpDragNew("FormDataSource", "");
		doAccpDragNewAfter(src, node);
		return node;
	}

	private void doAccpDragNewAfter(Element src, NodeGOT node) {
		List<Element> tablePro = GOTHelp.getPPAttElementList(node.xml, "Name", "Table");
		tablePro.get(0).element("Value").setText(src.attributeValue("name"));
	}

	/**
	 * After a drop, the Table handler is re-run with no extra arguments, so fields are rebuilt
	 * only if the Table property already carries a refentityid.
	 */
	@Override
	public void doAfterDragDroped() {
		this.doAfterPropertyModified((Element) GOTHelp.getPPAttElementList(this.xml, "Name", "Table").get(0));
	}

	/**
	 * The new node from a drop is inserted relative to the parent of the drop target.
	 */
	@Override
	public String getAccpDragNewInsertBase() {
		return "parent";
	}

	@Override
	public Boolean autoEdit() {
		return false;
	}

	@Override
	protected List<Element> getRelationInEntity() {
		return super.getRelationInEntity();
	}

	/**
	 * After a rename, each relation item of this node and of every sibling that joins to it is
	 * refreshed by re-firing its first property, so relation data that depends on the data source
	 * name is recomputed.
	 */
	@Override
	public void doAfterNameModified(String oldName) {
		super.doAfterNameModified(oldName);
		
		Element fdss = xml.getParent();
		String entityId = xml.attributeValue("id");
		List<Element> formDataSources = fdss.elements("FormDataSource");
		
		for (Element formDataSource : formDataSources) {
			Element joinSource = GOTHelp.getProperty(formDataSource, "JoinSource");
			if (!entityId.equals(joinSource.attributeValue("innerid")) && !entityId.equals(formDataSource.attributeValue("id")))
				continue;
			
			List<Element> formDataSourceRelationItems = formDataSource.selectNodes("./FormDataSourceRelation/FormDataSourceRelationItem");
			for (Element formDataSourceRelationItem : formDataSourceRelationItems) {
				Element property = (Element) formDataSourceRelationItem.selectSingleNode("./Properties/Property[1]");
				if (property != null) {
					NodeGOT node = NodeFactory.getNode(formDataSourceRelationItem);
					node.doAfterPropertyModified(property);
				}
			}
		}
	}

	/**
	 * A base result of "true" becomes a refusal message when the node belongs to another layer;
	 * callers receive the message text instead of "true".
	 */
	@Override
	public String allowEdit() {
		String result = super.allowEdit();
		if (result.equals("true")) {
			String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
			if (!this.xml.attributeValue("createdLayer").equals(lay)) {
				result = "该节点为下层创建,不允许编辑";
			}
		}
		return result;
	}

	/**
	 * The Table property is locked when the node belongs to another layer or when any Property
	 * anywhere refers to this node by innerid. The "//" path searches from the document root, and
	 * the reference message replaces the layer message when both apply.
	 */
	@Override
	public String allowPropertyEdit(String propertyName) {
		String result = super.allowPropertyEdit(propertyName);

		if(propertyName.equals("Table") && result.equals(Macros.INFO_TRUE)){
			String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
			if (!this.xml.attributeValue("createdLayer").equals(lay))
			{
				result = "非当前层的FormDataSource节点不能被编辑";
			}
			Element form = NodeGOT.getEntity(this.xml);
			String id = xml.attributeValue("id");
			String xpath = new StringBuilder("//Properties/Property[@innerid='").append(id).append("']")
					.toString();
			List<Element> elements = form.selectNodes(xpath);
			if (!elements.isEmpty())
			{
				result = "FormDataSource已经被引用，不能被编辑";
			}
		}
		
		// Pivot properties are editable only while DataSourceType is Pivot; this returns directly
		// and overrides the base result. If there is no DataSourceType property, the base result
		// stands.
		if (propertyName.equals("PivotSource") || propertyName.equals("PivotColumn") 
				|| propertyName.equals("PivotAggregateType") || propertyName.equals("PivotAggregateColumn")) {
			Element dataType = GOTHelp.getPPAttElement(this.xml, "Name", "DataSourceType");
			if (dataType != null) {
				String value = dataType.elementText("Value");
				if (!"Pivot".equals(value)) {
					return "只有DataSourceType是Pivot才允许编辑";
				}
			}
		}
		
		return result;
	}

	@Override
	public ValidationResultEvent validatePropertyChanged(Element property) {
		// Applies when the stored JoinSource innerid names a data source whose name no longer
		// matches the entered Value. The change is rejected if any Normal or RelatedFixed relation
		// item's ParentField refers to the table of that data source.
		if ("JoinSource".equals(property.elementText("Name")) && StringUtils.isNotBlank(property.attributeValue("innerid"))) {
			Element relationDS = (Element) xml.getParent().selectSingleNode(String.format("./FormDataSource[@id='%s']", property.attributeValue("innerid")));
			if (!relationDS.attributeValue("name").equals(property.elementText("Value"))) {
				Element tableProperty = GOTDom4jUtils.getProperty(relationDS, "Table");

				List<Element> relationItems = xml.selectNodes("./FormDataSourceRelation/FormDataSourceRelationItem[@type='Normal' or @type='RelatedFixed']");
				for (Element relationItem : relationItems) {
					Element parentFieldProperty = GOTDom4jUtils.getProperty(relationItem, "ParentField");
					if (parentFieldProperty.attributeValue("refentityid") != null && parentFieldProperty.attributeValue("refentityid").equals(tableProperty.attributeValue("refentityid"))) {
						ValidationResultEvent resultEvent = new ValidationResultEvent("invalid");
						resultEvent.results = new ArrayList<ValidationResult>();
						resultEvent.results.add(new ValidationResult(true, "Property", Macros.ERROR_VALUE_UNLAWFUL, "存在数据源关联RelationItem"));
						return resultEvent;
					}
				}
			}
		}
		return super.validatePropertyChanged(property);
	}

	/**
	 * A refusal for a node from another layer is returned as INFO_FALSE, a colon, and the message.
	 */
	@Override
	public String validateDelete() {
		String result = super.validateDelete();
		if (result.equals(Macros.INFO_TRUE)) {
			String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
			if (!this.xml.attributeValue("createdLayer").equals(lay)) {
				result = Macros.INFO_FALSE + ":" + "该节点为下层创建,不允许删除";
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRuglar, GOTNode baseXML) {
		// The list always starts with an empty choice. A data source that itself joins another one
		// is offered only that empty choice.
		if ("PivotSource".equals(propertyName)) {
			List<String> arrayItems = new ArrayList<>();
			arrayItems.add("");
			
			if (StringUtils.isNotBlank(GOTDom4jUtils.getPropertyValue(this.xml, "JoinSource"))) {
				return arrayItems;
			}
			
			List<Element> dsElementList = this.xml.getParent().selectNodes("./FormDataSource");
			// The node itself is always offered. Another data source is offered only if following
			// its JoinSource chain reaches this node with every link being InnerJoin or LeftJoin.
			// For example, C LeftJoin B, B InnerJoin this qualifies, while D ExistJoin this, or a
			// chain that ends without a JoinSource, does not.
			for (Element dsElement : dsElementList) {
				if (xml.attributeValue("id").equals(dsElement.attributeValue("id"))) {
					arrayItems.add(dsElement.attributeValue("name"));
					continue;
				}
				
				boolean canSelect = true;
				Element joinDs = dsElement;
				while (joinDs != null) {
					Element joinSourceProperty = GOTDom4jUtils.getProperty(joinDs, "JoinSource");
					if (StringUtils.isBlank(joinSourceProperty.attributeValue("innerid"))) {
						canSelect = false;
						break;
					}
					
					Element joinTypeProperty = GOTDom4jUtils.getProperty(joinDs, "JoinType");
					if (!"InnerJoin".equals(joinTypeProperty.elementText("Value")) && !"LeftJoin".equals(joinTypeProperty.elementText("Value"))) {
						canSelect = false;
						break;
					}
					
					if (this.xml.attributeValue("id").equals(joinSourceProperty.attributeValue("innerid"))) {
						break;
					}
					
					String joinSourceId = joinSourceProperty.attributeValue("innerid");
					joinDs = (Element) this.xml.getParent().selectSingleNode(String.format("./FormDataSource[@id='%s']", joinSourceId));
				}
				
				if (canSelect) {
					arrayItems.add(dsElement.attributeValue("name"));
				}
			}
			
			return arrayItems;
		} else if (propertyName.equals("PivotColumn") || propertyName.equals("PivotAggregateColumn")) {
			List<String> array = new ArrayList<>();
			array.add("");
			
			List<Element> elements = new ArrayList<>();
			Element pivotSource = GOTDom4jUtils.getProperty(xml, "PivotSource");
			if (pivotSource != null) {
				if (pivotSource.attribute("innerid") != null && StringUtils.isNotBlank(pivotSource.attributeValue("innerid"))) {
					elements = xml.getParent().selectNodes(String.format("FormDataSource[@id='%s']/FormDataSourceFields/FormDataSourceField", pivotSource.attributeValue("innerid")));
				}
			} else {
				elements = xml.selectNodes("./FormDataSourceFields/FormDataSourceField");
			}
			
			for (Element element : elements) {
				// Aggregate columns are limited to Long, Decimal and String fields; plain pivot
				// columns accept any field type.
				if (propertyName.equals("PivotAggregateColumn")) {
					String type = element.attributeValue("type");
					if ("Long".equals(type) || "Decimal".equals(type) || "String".equals(type)) {
						array.add(element.attributeValue("name"));
					}
				} else {
					array.add(element.attributeValue("name"));
				}
			}
			return array;
		} else {
			return super.getPropertyItemEditorArray(propertyName, fixedRuglar, baseXML);
		}
	}

}
