/*
 * Validation and drag-and-drop creation rules for a form entity held as a dom4j tree in the
 * inherited xml field. Save-time checks arrive through the overridden validate hooks, each
 * returning a success value or a "false:" string followed by a message. validateOther walks the
 * FormDataSources join graph and then the nested FormItem tree under FormDesign, using
 * findRelatedGroup, validateFormItem and isSameGroup as helpers. Dropping a Table creates a Form
 * with one FormDataSource that points at that table. doAfterDragDroped then refreshes that data
 * source and assigns a fresh entity id.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

public class Form extends Entity {

	/**
	 * Strips the editOnCreate attribute from every FormItem at any depth, so this hook edits the
	 * tree rather than checking it, and it always reports "true".
	 */
	@Override
	protected String validateAttributes() {
		String xpath = ".//FormItem";
		List<Element> formItems = xml.selectNodes(xpath);
		for (Element formItem : formItems) {
			if (formItem.attribute("editOnCreate") != null) {
				formItem.remove(formItem.attribute("editOnCreate"));
			}
		}
		return "true";
	}

	/**
	 * Width and Height are exempt from the save-time check; every other property, identified by
	 * the text of its Name child, is still checked.
	 */
	@Override
	/**
	 * 是否需要校验 width   height 属性
	 */
	protected Boolean isNeedValidateOnSave(Element property) {
		String propertyName = property.elementText("Name");
		if (propertyName.equals("Width") || propertyName.equals("Height")) {
			return false;
		}
		return true;
	}

	@Override
	protected String validateOther() {
		String result = super.validateOther();
		// The per-source rules below run only when the inherited checks return "true"; the later
		// checks in this method run either way.
		if (result.equals("true")) {
			List<Element> elements = xml.selectNodes("FormDataSources/FormDataSource");
			for (Element formDataSource : elements) {

				// A data source named Member is rejected outright.
				String fsName = formDataSource.attributeValue("name");
				if (fsName.equals("Member")) {
					return "false:FormDataSource的名字不允许为Member";
				}
				Element joinSource = GOTHelper.getProperty(formDataSource, "JoinSource");
				List<Element> relationItems = formDataSource.element("FormDataSourceRelation").elements("FormDataSourceRelationItem");
				// A source with no JoinSource reference must have no relation items at all. A
				// source that has one needs at least one relation item of type Normal.
				if(joinSource.attribute("innerid") == null){
					if(relationItems.size()>0){
						return "false:"+ formDataSource.attributeValue("name") + "多出FormDataSourceRelationItem";
					}
				} else {
					String xpath = "FormDataSourceRelation/FormDataSourceRelationItem[@type='Normal']";
					List<Element> relationItems2 = formDataSource.selectNodes(xpath);
					if(relationItems2.size() == 0){
						return "false:"+ formDataSource.attributeValue("name") + "应该至少有一个Normal类型的FromDataSourceRelationItem";
					}
				}
			}
		}
		// Collects every data source that is an ExistJoin or NotExistJoin source, or that sits
		// under one through JoinSource id links. validateFormItem later rejects any FormItem bound
		// to a source in this list.
		List<Element> formDataSources = xml.element("FormDataSources").elements("FormDataSource");
		List<Element> list = new ArrayList<>();
		for (Element formDataSource : formDataSources) {
			Element temp = formDataSource;
			Element joinTypePro = GOTHelper.getProperty(temp, "JoinType");
			Element joinSourcePro = GOTHelper.getProperty(temp, "JoinSource");
			// Climbs from a source to its JoinSource target by id until it meets an
			// ExistJoin/NotExistJoin type or a source with no JoinSource. For example, C joined to
			// B, which is joined to an ExistJoin source A, puts C, B and A in the list.
			while (!(joinTypePro.elementText("Value").equals("ExistJoin") || joinTypePro.elementText("Value").equals("NotExistJoin")) && joinSourcePro.attribute("innerid") != null) {
				String xpath = new StringBuilder("FormDataSources/FormDataSource[@id='").append(joinSourcePro.attributeValue("innerid")).append("']").toString();
				temp = (Element) xml.selectNodes(xpath).get(0);
				joinTypePro = GOTHelper.getProperty(temp, "JoinType");
				joinSourcePro = GOTHelper.getProperty(temp, "JoinSource");
			}
			// After the climb, joinTypePro belongs to the source where it stopped. The original
			// source is kept only if that stopping source is an Exist or NotExist join.
			if (joinTypePro.elementText("Value").equals("ExistJoin") || joinTypePro.elementText("Value").equals("NotExistJoin")) {
				list.add(formDataSource);
			}

		}

		Element formDesign = xml.element("FormDesign");
		String validateFormItem = validateFormItem(formDesign, list);
		if (!Macros.INFO_TRUE.equals(validateFormItem)) {
			return validateFormItem;
		}

		// Main sources are those with no JoinSource and a JoinType outside these four joins; only
		// these can put their group into Pivot or Aggregate mode.
		List<String> joinTypes = Arrays.asList("InnerJoin", "ExistJoin", "NotExistJoin", "LeftJoin");
		List<Element> mainDataSources = formDataSources.stream().filter(f -> {

			String joinSourcePro = GOTHelper.getPropertyValue(f, "JoinSource");
			String joinTypePro = GOTHelper.getPropertyValue(f, "JoinType");
			if (StringUtils.isNotBlank(joinSourcePro)) {
				return false;
			} else if (joinTypes.contains(joinTypePro)) {
				return false;
			}
			return true;
		}).collect(Collectors.toList());

		for (Element mainDataSource : mainDataSources) {
			String dataSourceType = GOTHelper.getPropertyValue(mainDataSource, "DataSourceType");
			if ("Pivot".equals(dataSourceType) || "Aggregate".equals(dataSourceType)) {
				Set<Element> dsGroups = new HashSet<>();
				dsGroups.add(mainDataSource);
				// The group is the main source plus every source that joins to it directly or
				// through a chain, so an editor bound to any of them falls under the rules below.
				dsGroups.addAll(findRelatedGroup(mainDataSource, formDataSources));

				List<String> dsGroupIds = dsGroups.stream().map(d -> d.attributeValue("id")).collect(Collectors.toList());

				List<Element> groupByItems = mainDataSource.selectNodes("./FormDataSourceGroupBy/FormDataSourceGroupByItem");
				// Maps each group-by item's referenced entity id to the inner ids it references.
				// Each item's own type attribute names the property that holds the reference.
				Map<String, List<String>> groupByItemIds = groupByItems.stream().map(i -> GOTHelper.getProperty(i, i.attributeValue("type"))).collect(Collectors.groupingBy(f -> f.attributeValue("refentityid"), Collectors.mapping(f -> f.attributeValue("refinnerid"), Collectors.toList())));

				List<Element> aggregationItems = mainDataSource.selectNodes("./FormDataSourceAggregation/FormDataSourceAggregationItem");
				List<String> aggregationItemIds = aggregationItems.stream().map(i -> i.attributeValue("id")).collect(Collectors.toList());

				List<Element> formItems = formDesign.selectNodes(".//FormItem");
				// Pivot rules apply to editor items bound to the group, and non-editor items are
				// skipped. Normal with a blank Extends passes; any other non-blank DataMethod
				// fails. With a blank DataMethod, Extends must point at a group-by field or at the
				// PivotAggregateColumn.
				if ("Pivot".equals(dataSourceType)) {
					for (Element formItem : formItems) {
						if (!formItem.attributeValue("type").endsWith("Editor")) {
							continue;
						}
						Element dataSource = GOTHelper.getProperty(formItem, "DataSource");
						if (dsGroupIds.contains(dataSource.attributeValue("innerid"))) {
							String dataMethod = GOTHelper.getPropertyValue(formItem, "DataMethod");
							Element extend = GOTHelper.getProperty(formItem, "Extends");
							if ("Normal".equals(dataMethod) && StringUtils.isBlank(extend.elementText("Value"))) {
								continue;
							} else if (!StringUtils.isBlank(dataMethod)) {
								return "false:" + String.format("数据源设置了Pivot，FormItem【%s】不符合使用条件", formItem.attributeValue("name"));
							} else {
								String refentityid = extend.attributeValue("refentityid");
								String refinnerid = extend.attributeValue("refinnerid");
								if (groupByItemIds.containsKey(refentityid) && groupByItemIds.get(refentityid).contains(refinnerid)) {
									continue;
								}
								Element pivotAggregateColumn = GOTHelper.getProperty(mainDataSource, "PivotAggregateColumn");
								if (pivotAggregateColumn != null && refentityid != null && refentityid.equals(pivotAggregateColumn.attributeValue("refentityid")) && refinnerid.equals(pivotAggregateColumn.attributeValue("refinnerid"))) {
									continue;
								}
								return "false:" + String.format("数据源设置了Pivot，FormItem【%s】不符合使用条件", formItem.attributeValue("name"));
							}
						}
					}
				} else if ("Aggregate".equals(dataSourceType)) {
					// Aggregate rules: Normal with a blank Extends passes, and a blank DataMethod
					// needs Extends on a group-by field. Aggregation needs its AggregationField to
					// match an aggregation item id. Anything else fails, including Normal with a
					// non-blank Extends.
					for (Element formItem : formItems) {
						if (!formItem.attributeValue("type").endsWith("Editor")) {
							continue;
						}
						Element dataSource = GOTHelper.getProperty(formItem, "DataSource");
						if (dsGroupIds.contains(dataSource.attributeValue("innerid"))) {
							String dataMethod = GOTHelper.getPropertyValue(formItem, "DataMethod");
							Element extend = GOTHelper.getProperty(formItem, "Extends");
							if ("Normal".equals(dataMethod) && StringUtils.isBlank(extend.elementText("Value"))) {
								continue;
							} else if (StringUtils.isBlank(dataMethod)) {
								String refentityid = extend.attributeValue("refentityid");
								String refinnerid = extend.attributeValue("refinnerid");
								if (groupByItemIds.containsKey(refentityid) && groupByItemIds.get(refentityid).contains(refinnerid)) {
									continue;
								}
								return "false:" + String.format("数据源设置了聚合表，FormItem【%s】不符合使用条件", formItem.attributeValue("name"));
							} else if ("Aggregation".equals(dataMethod)) {
								Element aggregationField = GOTHelper.getProperty(formItem, "AggregationField");
								String innerid = aggregationField.attributeValue("innerid");
								if (aggregationItemIds.contains(innerid)) {
									continue;
								}
								return "false:" + String.format("数据源设置了聚合表，FormItem【%s】不符合使用条件", formItem.attributeValue("name"));
							}
							return "false:" + String.format("数据源设置了聚合表，FormItem【%s】不符合使用条件", formItem.attributeValue("name"));
						}
					}
				}
			}
		}
		return Macros.INFO_TRUE;
	}

	/**
	 * Recursively gathers every data source whose JoinSource innerid points at the given source or
	 * at one already gathered. For example, if B joins A and C joins B, the call for A gives [B,
	 * C].
	 */
	private List<Element> findRelatedGroup(Element mainDataSource, List<Element> formDataSources) {
		String innerId = mainDataSource.attributeValue("id");
		List<Element> findJoinDataSource = findJoinDataSource(innerId, formDataSources);
		List<Element> groups = new ArrayList<>();
		groups.addAll(findJoinDataSource);
		for (Element joinDataSource : findJoinDataSource) {
			groups.addAll(findRelatedGroup(joinDataSource, formDataSources));
		}
		return groups;
	}

	private List<Element> findJoinDataSource(String innerId, List<Element> formDataSources) {
		return formDataSources.stream().filter(f -> {
			Element property = GOTHelper.getProperty(f, "JoinSource");
			// A source without a JoinSource property never counts as joined.
			if (property != null) {
				return innerId.equals(property.attributeValue("innerid"));
			} else {
				return false;
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Checks the direct FormItem children of node and recurses into each one, returning the first
	 * failure found depth-first. list holds the Exist/NotExist sources built in validateOther.
	 */
	private String validateFormItem(Element node, List<Element> list) {
		List<Element> formItems = node.elements("FormItem");
		for (Element formItem : formItems) {
			Element dataSourcePro = GOTHelper.getProperty(formItem, "DataSource");
			// An item bound by id to any source in list fails, and the message names that source.
			if (dataSourcePro != null && dataSourcePro.attribute("innerid") != null) {
				String innerid = dataSourcePro.attributeValue("innerid");
				List<Element> formDataSources = GOTHelp.getListById(list, "id", innerid);
				if (formDataSources.size() > 0) {
					return "false:" + formDataSources.get(0).attributeValue("name") + ":NotExistJoin,ExistJoin所关联的字段不能出现在FormDesign下";
				}
			}
			// DataGrid columns are the direct children that are not FieldGroups, and each needs a
			// DataMethod or Extends value. Every column's DataSource is compared with the first
			// column's through isSameGroup, and a mismatch fails.
			if (formItem.attributeValue("type").equals("DataGrid")) {
				String xpath = "FormItem[@type!='FieldGroup']";
				List<Element> cols = formItem.selectNodes(xpath);
				String ds = null;
				for (Element col : cols) {
					String dm = GOTHelper.getPropertyValue(col, "DataMethod");
					String extendsvalue = GOTHelper.getPropertyValue(col, "Extends");
					if ("".equals(dm) && "".equals(extendsvalue)) {
						return "false:" + col.attributeValue("name") + "：DataMethod属性与Extends属性至少应有一个有值";
					} else if (ds == null) {
						ds = GOTHelper.getPropertyValue(col, "DataSource");
					} else {
						String crds = GOTHelper.getPropertyValue(col, "DataSource");
						if (!isSameGroup(ds, crds)) {
							return "false:" + ds + "与" + crds + "不属于同一个组，不能同时用于同一个DataGrid的列";
						}
					}
				}
			}
			// For a FieldGroup, resolves the Component's data type. When the component is a Table,
			// it follows the referenced TableField's Extends to the underlying data type.
			if (formItem.attributeValue("type").equals("FieldGroup")) {
				Element componentPro = GOTHelper.getProperty(formItem, "Component");
				if (componentPro.attribute("refentityid") != null) {
					String componentId = componentPro.attributeValue("refentityid");
					Element componentDataType = GOTHelper.getDataType(componentId);
					if (componentDataType.getName().equals("Table")) {
						String xpath = new StringBuilder("./TableFields/TableField[@id='").append(componentPro.attributeValue("refinnerid")).append("']").toString();
						Element tableField = (Element) componentDataType.selectNodes(xpath).get(0);
						Element tableFieldPP = GOTHelper.getProperty(tableField, "Extends");
						componentId = tableFieldPP.attributeValue("refentityid");
						componentDataType = GOTHelper.getDataType(componentId);
					}
					List<Element> fieldGroupItems = formItem.elements("FormItem");
					for (Element item : fieldGroupItems) {
						String itemName = item.attributeValue("name");
						// Child names are split on underscores. With two parts, as in Qty_Color,
						// Color must equal the name of the first DataTypeArrayItem whose
						// RefDataType matches the child's Extends entity. With three parts, as in
						// A_B_Config, Config must equal the text after the first dot of Extends,
						// so "X.Config" passes and "X.Config1" fails. Other part counts are not
						// checked.
						String[] tmpArr = itemName.split("_");
						if (tmpArr.length > 1) {
							if (tmpArr.length == 2) {
								String dimItemName = tmpArr[1];
								Element extendsPro = GOTHelper.getProperty(item, "Extends");
								String refDataTypeId = extendsPro.attributeValue("refentityid");
								List<Element> elements = componentDataType.element("DataTypeArray").elements("DataTypeArrayItem");
								for (Element dataTypeArrayItem : elements) {
									Element refDataTypePro = GOTHelper.getProperty(dataTypeArrayItem, "RefDataType");
									String refDataTypeId2 = refDataTypePro.attributeValue("refentityid");
									// Only the first array item whose RefDataType matches is
									// compared, and the search ends there.
									if (refDataTypeId.equals(refDataTypeId2)) {
										if (!dimItemName.equals(dataTypeArrayItem.attributeValue("name"))) {
											return "false:由于维度控制 " + itemName + "的名字必须以" + dataTypeArrayItem.attributeValue("name") + "结尾";
										}
										break;
									}
								}
							} else if (tmpArr.length == 3) {
								String extendsName = tmpArr[2];
								String extendsProValue = GOTHelper.getPropertyValue(item, "Extends");
								String[] extendsProValueArr = extendsProValue.split("\\.");
								if (extendsProValueArr.length > 1 && !extendsName.equals(extendsProValueArr[1])) {
									return "false:由于维度控制 " + itemName + "的名字必须与Extends保持一致 如 XXX_Config 而不能是XXX_Config1";
								}
							}
						}
					}
				}
			}
			// Recurses so that items nested at any depth, including DataGrid columns and
			// FieldGroup members, get the same checks.
			String result = validateFormItem(formItem, list);
			if (result != Macros.INFO_TRUE) {
				return result;
			}
		}
		return Macros.INFO_TRUE;
	}

	
	/**
	 * Decides whether two data sources, given by name, share a join chain. A blank name gives
	 * false and equal names give true. Otherwise each source climbs through JoinSource names while
	 * its JoinType is not Passive, Delayed, Active or empty, and the result is true if either
	 * chain reaches the other source or both chains share an ancestor.
	 */
	private Boolean isSameGroup(String ds1, String ds2) {
		if (ds1 == null || ds1.equals("") || ds2 == null || ds2.equals("")) {
			return false;
		} else if (ds1.equals(ds2)) {
			return true;
		} else {
			List<Element> fdss = this.xml.element("FormDataSources").elements("FormDataSource");
			String xpath = new StringBuilder("FormDataSources/FormDataSource[@name='").append(ds1).append("']").toString();
			Element xds1 = (Element) this.xml.selectNodes(xpath).get(0);
			xpath = new StringBuilder("FormDataSources/FormDataSource[@name='").append(ds2).append("']").toString();
			Element xds2 = (Element) this.xml.selectNodes(xpath).get(0);
			Boolean flag = true;
			Element xloopds = xds1;
			List<String> a1 = new ArrayList<String>();
			List<String> a2 = new ArrayList<String>();
			while (flag) {
				// Here the JoinSource value is a source name, looked up in fdss by its name
				// attribute for the next step. For example, C→B→A by InnerJoin gives a1=[B, A].
				String joinSource = GOTHelp.getPPAttValue(xloopds, "Name", "JoinSource");
				if (joinSource.equals("")) {
					break;
				} else {
					String joinType = GOTHelp.getPPAttValue(xloopds, "Name", "JoinType");
					if (joinType.equals("Passive") || joinType.equals("Delayed") || joinType.equals("Active") || joinType.equals(""))
						break;
					else {
						if (joinSource.equals(ds2))
							return true;
						else {
							a1.add(joinSource);
							xloopds = (Element) GOTHelp.getListById(fdss, "name", joinSource).get(0);
						}
					}
				}
			}
			xloopds = xds2;
			// With D→A by LeftJoin, a2=[A] and the shared A below makes C and D one group. If D's
			// JoinType were Passive, its climb stops at once, a2 stays empty and the result is
			// false.
			while (flag) {
				String joinSource = GOTHelper.getPropertyValue(xloopds, "JoinSource");
				if (joinSource.equals("")) {
					break;
				} else {
					String joinType = GOTHelper.getPropertyValue(xloopds, "JoinType");
					if (joinType.equals("Passive") || joinType.equals("Delayed") || joinType.equals("Active") || joinType.equals(""))
						break;
					else {
						if (joinSource.equals(ds1))
							return true;
						else {
							a2.add(joinSource);
							xloopds = (Element) GOTHelp.getListById(fdss, "name", joinSource).get(0);
						}
					}
				}
			}
			for (String item : a1) {
				if (a2.indexOf(item) != -1)
					return true;
			}
			return false;
		}
	}

	/**
	 * Adds join and DataMethod rules on top of the inherited property checks, then applies the
	 * SubForm rule to the Form node itself. A failure from the inherited check is returned
	 * unchanged unless the SubForm rule fails as well.
	 */
	@Override
	protected String validateProperties(Element nodeBeValidated) {
		String result = super.validateProperties(nodeBeValidated);
		if (result.equals(Macros.INFO_TRUE)) {

			Element joinTypePro = GOTHelper.getProperty(nodeBeValidated, "JoinType");

			if (joinTypePro != null) {
				String value = joinTypePro.elementText("Value");
				// Inner, Exist and NotExist joins need a non-blank JoinSource.
				if (value.equals("InnerJoin") || value.equals("ExistJoin") || value.equals("NotExistJoin")) {
					if (StringUtils.isBlank(GOTHelper.getPropertyValue(nodeBeValidated, "JoinSource"))) {
						result = "false:" + nodeBeValidated.attributeValue("name") + ":InnerJoin,ExistJoin,NotExistJoin选项必须对应到JoinSource";
						return result;
					}
				}
			}

			Element dataMethodPro = GOTHelper.getProperty(nodeBeValidated, "DataMethod");
			if (dataMethodPro != null) {
				String value = dataMethodPro.elementText("Value");
				// A DataMethod starting with @ is stripped of the @ and must not equal, ignoring
				// case, any field name of the item's data source. For example, "@Amount" clashes
				// with a field named "amount". An unknown data source name skips this clash check.
				if (value.startsWith("@")) {
					value = value.substring(1);
					String dataSource = GOTHelper.getPropertyValue(nodeBeValidated, "DataSource");
					if (dataSource == null || dataSource.equals(""))
						return "false:" + nodeBeValidated.attributeValue("name") + ":DataSource属性不应为空";
					String path = new StringBuilder("FormDataSources/FormDataSource[@name='").append(dataSource).append("']").toString();
					Element dataSourceXML = (Element) this.xml.selectSingleNode(path);
					if (dataSourceXML != null) {
						List<Element> formdatasourcefields = dataSourceXML.element("FormDataSourceFields").elements("FormDataSourceField");
						for (Element field : formdatasourcefields) {
							if (field.attributeValue("name").toLowerCase().equals(value.toLowerCase())) {
								return "false:" + nodeBeValidated.attributeValue("name") + ":DataMethod属性与某个FormDataSourceField重名";
							}
						}
					}
				}
			}
		}
		// A Form whose SubForm property is "true" fails if any MenuItem's RefObject points at this
		// form's id.
		if (nodeBeValidated.getName().equals("Form")) {
			String subForm = GOTHelp.getPPAttValue(nodeBeValidated, "Name", "SubForm");
			if ("true".equals(subForm)) {
				List<GOTEntity> menuItems = GotXmlDto.getInstance().getEntityList(EntityType.MenuItem);
				for (GOTEntity menuItem : menuItems) {
					GOTProperty property = menuItem.getProperty("RefObject");
					String entityId = property.getRefEntityId();
					if (StringUtils.isNotBlank(entityId) && nodeBeValidated.attributeValue("id").equals(entityId)) {
						return "false:menuItem:" + menuItem.getName() + "引用了form：" + nodeBeValidated.attributeValue("name") + "：因此SubForm属性不能为true";
					}
				}

			}
		}
		return result;
	}

	/**
	 * Only a dragged Table yields a new Form; any other source element returns null.
	 */
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		if (src.getName().equals("Table")) {
			NodeGOT node = super.doAccpDragNew("Form", "");
			doAccpDragNewAfer(src, node.xml);
			return node;
		} else {
			return null;
		}
	}

	/**
	 * Names the form after the table and appends one new FormDataSource whose Table property
	 * carries the table's name and id. The data source element is detached from its own node
	 * before being added under FormDataSources.
	 */
	private void doAccpDragNewAfer(Element src, Element node) {
		node.addAttribute("name", src.attributeValue("name"));
		NodeGOT ds = NodeFactory.createNode("FormDataSource", "", "");
		Element dss = node.element("FormDataSources");
		Element tablePro = GOTHelper.getProperty(ds.xml, "Table");
		tablePro.element("Value").setText(src.attributeValue("name"));
		tablePro.addAttribute("refentityid", src.attributeValue("id"));
		dss.add((Node) ds.xml.detach());
	}

	@Override
	public String getAccpDragNewInsertBase() {
		return "parent";
	}

	/**
	 * Replays a Table property change on the first data source so it refreshes from its table,
	 * then asks the service for a new Form id. If that call throws, the error is logged and shown,
	 * and the id attribute is still written as an empty string.
	 */
	@Override
	public void doAfterDragDroped() {
		Element ds = this.xml.element("FormDataSources").element("FormDataSource");
		this.xml.element("FormDesign");
		if (ds != null) {
			Element tablePro = GOTHelper.getProperty(ds, "Table");
			NodeGOT dsNode = NodeFactory.getNode(ds);
			dsNode.doAfterPropertyModified(tablePro);
		}
		String id = "";
		try {
			id = LoadXmlCore.gotServices.getEntityId(EntityType.Form);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("", e);
			GOTMessageDialog.alert(e);
		}
		this.xml.addAttribute("id", id);
	}


}
