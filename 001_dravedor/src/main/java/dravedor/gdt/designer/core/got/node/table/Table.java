/*
 * Maintains the XML model of a table entity in the designer: it fills in audit fields, indexes and
 * group items, renumbers ids per layer, keeps optional field sets in step with property edits, and
 * checks the result. On insert, doBeforeInsert copies the auto fields, the record index and the
 * group items from GOTXMLHelper into the XML. doAfterInsert then names the table, shifts every
 * inner id by the layer level times 10000, and marks the node unsaved in the current layer.
 * Property edits to RecordDTB, RecordSession and LineNumFilter add or remove fields or index
 * items, and the LineNumFilter branch also updates the tree view. The validate methods return
 * "true" or the first failure as "false:<message>".
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.designer.core.LayerLevelManager;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.swt.widgets.TreeItem;

public class Table extends Entity {
	/**
	 * Space-separated keyword list for validateOther. A name matches only as a whole entry,
	 * because both the list and the name are padded with spaces before the contains test, and case
	 * must match. No entry may contain a space.
	 */
	private static String maySqlKeys = "ADD ALL ALTER ANALYZE AND AS ASC ASENSITIVE BEFORE BETWEEN BIGINT BINARY BLOB BOTH BY CALL CASCADE CASE CHANGE CHAR CHARACTER CHECK COLLATE COLUMN CONDITION CONNECTION CONSTRAINT CONTINUE CONVERT CREATE CROSS CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER CURSOR DATABASE DATABASES DAY_HOUR DAY_MICROSECOND DAY_MINUTE DAY_SECOND DEC DECIMAL DECLARE DEFAULT DELAYED DELETE DESC DESCRIBE DETERMINISTIC DISTINCT DISTINCTROW DIV DOUBLE DROP DUAL EACH ELSE ELSEIF ENCLOSED ESCAPED EXISTS EXIT EXPLAIN FALSE FETCH FLOAT FLOAT4 FLOAT8 FOR FORCE FOREIGN FROM FULLTEXT GOTO GRANT GROUP HAVING HIGH_PRIORITY HOUR_MICROSECOND HOUR_MINUTE HOUR_SECOND IF IGNORE IN INDEX INFILE INNER INOUT INSENSITIVE INSERT INT INT1 INT2 INT3 INT4 INT8 INTEGER INTERVAL INTO IS ITERATE JOIN KEY KEYS KILL LABEL LEADING LEAVE LEFT LIKE LIMIT LINEAR LINES LOAD LOCALTIME LOCALTIMESTAMP LOCK LONG LONGBLOB LONGTEXT LOOP LOW_PRIORITY MATCH MEDIUMBLOB MEDIUMINT MEDIUMTEXT MIDDLEINT MINUTE_MICROSECOND MINUTE_SECOND MOD MODIFIES NATURAL NOT NO_WRITE_TO_BINLOG NULL NUMERIC ON OPTIMIZE OPTION OPTIONALLY OR ORDER OUT OUTER OUTFILE PRECISION PRIMARY PROCEDURE PURGE RAID0 RANGE READ READS REAL REFERENCES REGEXP RELEASE RENAME REPEAT REPLACE REQUIRE RESTRICT RETURN REVOKE RIGHT RLIKE SCHEMA SCHEMAS SECOND_MICROSECOND SELECT SENSITIVE SEPARATOR SET SHOW SMALLINT SPATIAL SPECIFIC SQL SQLEXCEPTION SQLSTATE SQLWARNING SQL_BIG_RESULT SQL_CALC_FOUND_ROWS SQL_SMALL_RESULT SSL STARTING STRAIGHT_JOIN TABLE TERMINATED THEN TINYBLOB TINYINT TINYTEXT TO TRAILING TRIGGER TRUE UNDO UNION UNIQUE UNLOCK UNSIGNED UPDATE USAGE USE USING UTC_DATE UTC_TIME UTC_TIMESTAMP VALUES VARBINARY VARCHAR VARCHARACTER VARYING WHEN WHERE WHILE WITH WRITE X59 XOR YEAR_MONTH ZEROFILL UID ABSTRACT";

	/**
	 * Fills the new table XML before the base insert runs. The auto TableFields go under
	 * TableFields, the auto record index goes under TableIndexes, and the auto group items go into
	 * the second TableFieldGroup. TableFieldGroups must hold at least two groups, or get(1)
	 * throws.
	 */
	@Override
	public void doBeforeInsert() {
		Element tableFields = xml.element("TableFields");
		Element tableIndexs = xml.element("TableIndexes");
		Element tableGroupRecordCM = (Element) xml.element("TableFieldGroups").elements(
				"TableFieldGroup").get(1);

		// Each element is detached before it is added, because dom4j refuses to add a node that
		// still has a parent.
		List<Element> elements = GOTXMLHelper.getAutoTableFields();
		for (Element element : elements) {
			tableFields.add((Node) element.detach());
		}
		tableIndexs.add((Node) GOTXMLHelper.getAutoRecIdxTableIndex().detach());

		elements = GOTXMLHelper.getAutoTableFieldGroupItems();
		for (Element element : elements) {
			tableGroupRecordCM.add((Node) element.detach());
		}

		// The base class runs last, so it sees the table with all auto content in place.
		super.doBeforeInsert();
	}

	/**
	 * 当Table插入完成后，对Table进行修改，具体动作如下
	 * 1.依据resolverNode的Unique属性对Table进行相应的命名 <br>
	 * 2.将XML节点上的"saved"属性移除，增加unsaved属性,将CreatedLayer设置为当前的Layer。 <br>
	 * 3.将Table中的ID加上当前Layer层级*10000，以此保证多个Layer中的Table的ID不会重复
	 */
	@Override
	public void doAfterInsert() {
		String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();// 获取当前layer
		// The resolver's Unique setting picks the naming rule: "brother" or "inner". Any other
		// value keeps the current name, and a null value throws here.
		String unique = resolverNode.getAttributeValue("name", "Unique");
		if (unique.equals("brother")) {
			setBrotherUniqueName(xml);
		} else if (unique.equals("inner")) {
			setInnerUniqueName(xml);
		}
		// Ids are shifted before createdLayer is written; setInnerId reads the current layer from
		// LayerService on its own.
		setInnerId();
		if (xml.attribute("saved") != null) {
			xml.remove(xml.attribute("saved"));
		}
		setUnsaved();// 增加unsaved属性
		xml.addAttribute("createdLayer", lay);// 设置为当前的Layer
	}

	/**
	 * 给Table的每个TableFieldGroup,TableField等等的ID分配具体的值，
	 * 所有ID加上当前Layer层级*10000
	 */
	private void setInnerId() {
		// Each group gets a fresh id, counted from 26, while its items and their innerid
		// references keep their numbers plus the layer offset.
		List<Element> tableFieldGroups = (List<Element>) xml.element("TableFieldGroups").elements("TableFieldGroup");
		// Worked example: at layer level 2, base is 20000. Three groups get the ids 20026, 20027
		// and 20028, and nextInnerId ends as 20029.
		int nextInnerId = 26;
		int base = ((LayerLevelManager) ObjectContainer.getInstance(LayerLevelManager.class)).getLayerLevel(((LayerService) ObjectContainer
				.getInstance(LayerService.class)).getCurrentLayer()) * 10000;

		for (Element tableFieldGroup : tableFieldGroups) {
			tableFieldGroup.addAttribute("id", String.valueOf(base + nextInnerId));
			nextInnerId++;
			List<Element> tableFieldGroupItems = (List<Element>) tableFieldGroup.elements("TableFieldGroupItem");
			for (Element tableFieldGroupItem : tableFieldGroupItems) {
				// Item ids must parse as int, or parseInt throws NumberFormatException. At level
				// 0, base is 0 and the value stays the same.
				String idStr = tableFieldGroupItem.attributeValue("id");
				int _id = Integer.parseInt(idStr);
				tableFieldGroupItem.attribute("id").setValue(String.valueOf(base + _id));
				List<Element> properties = tableFieldGroupItem.element("Properties").elements("Property");
				// 处理tableFieldGroupItem中的引用innerid的属性
				for (Element property : properties) {
					// An innerid points at a field id, so it gets the same offset and still
					// matches the field after that field is shifted below.
					Attribute attr = property.attribute("innerid");
					if (attr != null) {
						String innerId = attr.getValue();
						int iid = Integer.parseInt(innerId);
						attr.setValue(String.valueOf(base + iid));
					}
				}
			}
		}

		// At level 0, fields and indexes keep their ids, since adding 0 changes nothing. Groups
		// are still renumbered above.
		if (base > 0) {
			List<Element> tableFields = (List<Element>) xml.element("TableFields").elements("TableField");
			for (Element tableField : tableFields) {
				String idStr = tableField.attributeValue("id");
				int _id = Integer.parseInt(idStr);
				tableField.attribute("id").setValue(String.valueOf(base + _id));
			}

			List<Element> tableIndexes = (List<Element>) xml.element("TableIndexes").elements("TableIndex");
			for (Element tableIndex : tableIndexes) {
				String idStr = tableIndex.attributeValue("id");
				int _id = Integer.parseInt(idStr);
				tableIndex.attribute("id").setValue(String.valueOf(base + _id));
				// Each TableIndexItem must have a Properties child, or reading its Property list
				// fails.
				List<Element> tableIndexItems = tableIndex.elements("TableIndexItem");
				for (Element tableIndexItem : tableIndexItems) {
					String _idStr = tableIndexItem.attributeValue("id");
					int __id = Integer.parseInt(_idStr);
					tableIndexItem.attribute("id").setValue(String.valueOf(base + __id));
					// 处理tableIndexItem中的引用innerid属性
					List<Element> properties = tableIndexItem.element("Properties").elements("Property");
					for (Element property : properties) {
						Attribute attr = property.attribute("innerid");
						if (attr != null) {
							String innerId = attr.getValue();
							int iid = Integer.parseInt(innerId);
							attr.setValue(String.valueOf(base + iid));
						}
					}
				}
			}
		}

		// The table must already carry a nextInnerId attribute. The new value is the first number
		// after the last group id, so ids handed out later start there.
		Attribute attr = xml.attribute("nextInnerId");
		attr.setValue(String.valueOf(base + nextInnerId));
	}

	/**
	 * Appends every auto group item to the end of the given group. This matches what
	 * doBeforeInsert puts there.
	 */
	private void addRecordCMDTB(Element tableGroupRecordCM, String isSessionExist) {
		for (Element tableFieldGroupItem : GOTXMLHelper.getAutoTableFieldGroupItems()) {
			tableGroupRecordCM.add((Node) tableFieldGroupItem.detach());
		}
	}

	/**
	 * Removes the six audit items by name. Only the first match of each is removed, and each must
	 * exist, or get(0) throws IndexOutOfBoundsException.
	 */
	private void removeRecordCMDTB(Element tableGroupRecordCM) {
		String xpath = "TableFieldGroupItem[@name='CreatedDate']";
		Element element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);

		xpath = "TableFieldGroupItem[@name='CreatedTime']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);

		xpath = "TableFieldGroupItem[@name='CreatedBy']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);

		xpath = "TableFieldGroupItem[@name='ModifiedDate']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);

		xpath = "TableFieldGroupItem[@name='ModifiedTime']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);

		xpath = "TableFieldGroupItem[@name='ModifiedBy']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
	}

	/**
	 * Inserts the six audit fields. When session fields exist, the anchor is the matching session
	 * field; otherwise every insert goes after RecVersion. The anchor must exist, and
	 * isSessionExist must not be null.
	 */
	private void addRecordDTB(Element tableFields, String isSessionExist) {
		String xpath = "";
		if (isSessionExist.equals("true")) {
			xpath = "TableField[@name='CreatedSessionId']";
			Element createdSessionId = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, createdSessionId, GOTXMLHelper.getAutoTableField("CreatedBy"));
			GOTHelp.insertChildAfter(tableFields, createdSessionId, GOTXMLHelper.getAutoTableField("CreatedTime"));
			GOTHelp.insertChildAfter(tableFields, createdSessionId, GOTXMLHelper.getAutoTableField("CreatedDate"));

			xpath = "TableField[@name='ModifiedSessionId']";
			Element modifiedSessionId = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, modifiedSessionId, GOTXMLHelper.getAutoTableField("ModifiedBy"));
			GOTHelp.insertChildAfter(tableFields, modifiedSessionId, GOTXMLHelper.getAutoTableField("ModifiedTime"));
			GOTHelp.insertChildAfter(tableFields, modifiedSessionId, GOTXMLHelper.getAutoTableField("ModifiedDate"));
		} else {
			xpath = "TableField[@name='RecVersion']";
			Element recVersion = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("CreatedDate"));
			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("CreatedTime"));
			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("CreatedBy"));

			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("ModifiedDate"));
			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("ModifiedTime"));
			GOTHelp.insertChildAfter(tableFields, recVersion, GOTXMLHelper.getAutoTableField("ModifiedBy"));
		}
		// Runs after the inserts, because it looks up the six audit fields by name.
		addExtendIdAndLayerForRecordDTB(tableFields);
	}

	/**
	 * Removes the first field of each of the six audit names. Each must exist, and the session
	 * fields are left alone.
	 */
	private void removeRecordDTB(Element tableFields) {
		String xpath = "TableField[@name='CreatedDate']";
		Element element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='CreatedTime']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='CreatedBy']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='ModifiedDate']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='ModifiedTime']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='ModifiedBy']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
	}

	/**
	 * When audit fields exist, CreatedSessionId goes before CreatedDate and ModifiedSessionId goes
	 * before ModifiedDate, so each session field sits next to its audit fields. Otherwise both go
	 * before RecVersion.
	 */
	private void addRecordSession(Element tableFields, String isDTBExist) {
		String xpath = "";
		if (isDTBExist.equals("true")) {
			xpath = "TableField[@name='CreatedDate']";
			Element createdDate = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, createdDate, GOTXMLHelper.getCreatedSessionId());
			xpath = "TableField[@name='ModifiedDate']";
			Element element1 = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, element1, GOTXMLHelper.getModifiedSessionId());
		} else {
			xpath = "TableField[@name='RecVersion']";
			Element recVersion = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, recVersion, GOTXMLHelper.getCreatedSessionId());
			GOTHelp.insertChildBefore(tableFields, recVersion, GOTXMLHelper.getModifiedSessionId());
		}
	}

	/**
	 * Removes both session fields. Each must be present, or get(0) throws.
	 */
	private void removeRecordSession(Element tableFields) {
		String xpath = "TableField[@name='CreatedSessionId']";
		Element element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);

		xpath = "TableField[@name='ModifiedSessionId']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
	}

	/**
	 * For each audit field, reads the Extends Value as a DataType name and writes that DataType's
	 * id as refentityid. The reference then carries an id as well as a name.
	 */
	private void addExtendIdAndLayerForRecordDTB(Element tableFields) {
		List<Element> array = new ArrayList<Element>();
		for (String name : new String[] { "CreatedBy", "CreatedDate", "CreatedTime", "ModifiedBy", "ModifiedDate", "ModifiedTime" }) {
			array.add((Element) tableFields.selectSingleNode("TableField[@name='" + name + "']"));
		}

		String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		for (Element tableField : array) {
			Element property = GOTHelp.getPPAttElement(tableField, "Name", "Extends");
			String dataTypeValue = property.elementText("Value");
			GOTEntity dataType = GotXmlDto.getInstance().getEntityByName(EntityType.DataType, dataTypeValue);
			String id = dataType.getId();
			property.addAttribute("refentityid", id);

			// Both layer attributes are set to the current layer, because validateAttributes
			// rejects fields where either is blank.
			tableField.addAttribute("createdLayer", lay);
			tableField.addAttribute("modifiedLayer", lay);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doAfterPropertyModified(Element property, String... args) {
		super.doAfterPropertyModified(property, args);
		if (property.elementText("Name").equals("RecordDTB")) {
			// The RecordSession value is read before any change, because it decides which field
			// anchors the audit fields.
			String isSessionExist = GOTHelp.getPPAttValue(xml, "Name", "RecordSession");
			if (property.elementText("Value").equals("true")) {
				addRecordDTB(xml.element("TableFields"), isSessionExist);
				// This branch works on the second TableFieldGroup (index 1), where the insert put the
				// audit group items.
				Element element = (Element) xml.element("TableFieldGroups").elements(
						"TableFieldGroup").get(1);
				addRecordCMDTB(element, isSessionExist);
			} else if (property.elementText("Value").equals("false")) {
				removeRecordDTB(xml.element("TableFields"));
				Element element = (Element) xml.element("TableFieldGroups").elements(
						"TableFieldGroup").get(1);
				removeRecordCMDTB(element);
			}
		} else if (property.elementText("Name").equals("RecordSession")) {
			if (property.elementText("Value").equals("true")) {
				// The RecordDTB value decides whether the session fields are placed against the
				// audit fields or against RecVersion.
				String isDTBExist = GOTHelp.getPPAttValue(xml, "Name", "RecordDTB");
				addRecordSession(xml.element("TableFields"), isDTBExist);
			} else if (property.elementText("Value").equals("false")) {
				removeRecordSession(xml.element("TableFields"));
			}
		}
		// LineNumFilter为SysLineNum时不处理
		else if (property.elementText("Name").equals("LineNumFilter")) {
			String value = property.elementText("Value");
			if (value.equals("SysLineNum")) {
				return;
			} else {
				// 只有当模型不是临时表才需要处理
				Element tablePP = GOTHelp.getProperty(this.xml, "Temporary");
				if (tablePP.elementText("Value").equals("true")) {
					return;
				}
			}

			// Work continues only if the table has an index named SysLineNumIdx; without it
			// nothing changes.
			String lineNumIndexName = "SysLineNumIdx";
			Element linNumIndexElement = (Element) this.xml
					.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", lineNumIndexName));
			if (linNumIndexElement != null) {
				// The item for the previous field is removed from both the XML and the tree first.
				// Switching the filter therefore replaces the item instead of adding a second one.
				// args must hold at least one element.
				if (StringUtils.isNotBlank(args[0])) { // old value是否存在
					String xpath = "./TableIndexItem[@name='" + args[0] + "']";
					Element item = (Element) linNumIndexElement.selectSingleNode(xpath);
					if (item != null) {
						// 获取树节点，删除
						TreeItem treeItem_item = FormDataSyn.getTreeItrmByElement(item, FormDataSyn.currentTreeUi);
						linNumIndexElement.remove(item);

						// 同步树节点
						if (treeItem_item != null) {
							FormDataSyn.deleteOneTreeItem(treeItem_item);
						}

					}
				}
				// 当新值为“”时，直接返回
				if (value.equals("")) {
					return;
				}

				// 根据字段名获取到tablefield
				Element tarField = (Element) this.xml
						.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", value));

				// Worked example: with nextInnerId 20029, the new item gets id 20029 and the table
				// attribute becomes 20030. Both layer attributes copy the table's modifiedLayer.
				long nextInnerId = Long.parseLong(this.xml.attributeValue("nextInnerId"));
				String layerName = this.xml.attributeValue("modifiedLayer");

				// 创建空的tableIndexItem
				String TableIndexItem = "<TableIndexItem name=\"\" id=\"\" createdLayer=\"\" modifiedLayer=\"\"><Properties><Property innerid=\"\"><Name>Field</Name><Value/></Property><Property><Name>ArrayItem</Name><Value/></Property><Property><Name>SortOrder</Name><Value>ASC</Value></Property></Properties></TableIndexItem>";
				// The template is parsed and its blank attributes are then filled in. The Field
				// property links to the field by both innerid and name, as validateProperties
				// requires.
				Element tableIndexItemElement = Dom4jUtils.parserElement(TableIndexItem);
				tableIndexItemElement.addAttribute("id", Long.toString(nextInnerId++));
				tableIndexItemElement.addAttribute("name", value);
				tableIndexItemElement.addAttribute("createdLayer", layerName);
				tableIndexItemElement.addAttribute("modifiedLayer", layerName);
				Element fieldProperty = GOTHelp.getProperty(tableIndexItemElement, "Field");
				fieldProperty.addAttribute("innerid", tarField.attributeValue("id"));
				fieldProperty.element("Value").setText(tarField.attributeValue("name"));

				// 更新table中的nextInnerId
				this.xml.addAttribute("nextInnerId", Long.toString(nextInnerId));

				// 将tableIndexItemElement添加
				GOTHelp.insertChildBefore(linNumIndexElement, (Element) linNumIndexElement.elements().get(0),
						tableIndexItemElement);

				// 同步树节点
				TreeItem treeItem = FormDataSyn.getTreeItrmByElement(linNumIndexElement, FormDataSyn.currentTreeUi);
				if (treeItem != null) {
					// Position 0 in the tree matches the XML insert position, so the tree order
					// stays the same as the XML order.
					FormDataSyn.actionSyn(treeItem, tableIndexItemElement, 0, true);
				}
			}
		}
	}

	@Override
	protected String validateOther() {
		List<Element> indexList = xml.element("TableIndexes").elements("TableIndex");
		for (Element index : indexList) {
			if (index.elements("TableIndexItem").size() == 0) {
				return "false:" + index.attributeValue("name") + ":" + "" + index.getName() + "  应该至少有一个Item";
			}

			List<Element> elements = index.elements("TableIndexItem");
			for (Element tableIndexItem : elements) {
				String arrayItemProperty = GOTHelper.getPropertyValue(tableIndexItem, "ArrayItem");
				// An item with an ArrayItem value passes, because ArrayItem is what lets an item
				// point at a Component field.
				if (arrayItemProperty != null && !arrayItemProperty.equals("")) {
					continue;
				}

				Element fieldPro = GOTHelper.getProperty(tableIndexItem, "Field");
				if (fieldPro.attribute("innerid") == null) {
					continue;
				}

				String innerId = fieldPro.attributeValue("innerid");
				// The innerid goes into the XPath without quotes, so the match against @id is
				// numeric.
				String xpath = "TableFields/TableField[@id=" + innerId + "]";
				List<Element> tableFields = xml.selectNodes(xpath);
				if (tableFields.size() > 0) {
					Element tableField = (Element) tableFields.get(0);
					if (tableField.attributeValue("type").equals("Component")) {
						return "false:" + tableIndexItem.attributeValue("name") + "-->由于其引用了Component字段 所以ArrayItem属性一定要有值";
					}
				}
			}

		}

		String name = xml.attributeValue("name");
		// Only the text after the last dot is checked. Example: "sales.Order" is checked as
		// "Order".
		if (name != null && (name.indexOf(".") != -1)) {
			int lastIndex = name.lastIndexOf(".");
			name = name.substring(lastIndex + 1); // 保持字段名规则
		}
		// This is a case-sensitive whole-word test against the space-separated list. The name
		// must not be null here.
		if ((" " + maySqlKeys + " ").contains(" " + name.trim() + " ")) {
			return "false:" + name + "为关键字";
		} else {
			// 65 to 90 is the ASCII range 'A' to 'Z'. An empty name makes charAt throw.
			char num = name.charAt(0);
			if (num >= 65 && num <= 90) {
				List<Element> tableFields = xml.element("TableFields").elements("TableField");
				for (Element tableField : tableFields) {
					name = tableField.attributeValue("name");
					// The 64-character limit applies to the full name, before any dotted prefix is
					// cut off.
					if (name != null && name.length() > 64) {
						return "false:字段名长度不得大于64：" + name;
					}
					if (name != null && (name.indexOf(".") != -1)) {
						int lastIndex = name.lastIndexOf(".");
						name = name.substring(lastIndex + 1); // 保持字段名规则
					}
					if ((" " + maySqlKeys + " ").contains(" " + name.trim() + " ")) {
						return "false:" + name + "为关键字";
					}
					num = name.charAt(0);
					if (num >= 65 && num <= 90) {
						continue;
					} else {
						return "false:" + name + "-->字段名必须以大写字母开头";
					}
				}

				List<Element> autoLookupItems = xml
						.selectNodes("./TableFieldGroups/TableFieldGroup[@name = 'AutoLookup']/TableFieldGroupItem");
				for (Element autoLookupItem : autoLookupItems) {
					String field = GOTHelper.getPropertyValue(autoLookupItem, "Field");
					if (StringUtils.isBlank(field)) {
						return "false: AutoLookup的" + autoLookupItem.attributeValue("name") + "未指定指定字段";
					}
				}
			} else {
				// Reached when the table name itself does not start with a capital letter.
				return "false:" + name + "-->字段名必须以大写字母开头";
			}

		}
		return "true";

	}

	@Override
	@SuppressWarnings("unchecked")
	protected String validateAttributes() {
		List<Element> tableFields = xml.element("TableFields").elements("TableField");
		List<Element> compTableFields = new ArrayList<Element>();
		for (Element tableField : tableFields) {
			if (tableField.attribute("editOnCreate") != null) {
				tableField.remove(tableField.attribute("editOnCreate"));
			}
			String _type = tableField.attributeValue("type");
			if (_type.equals("Time")) {
				String _name = tableField.attributeValue("name");
				if (_name.indexOf(_type) == -1) {
					return "false:" + _name + "必须包含Time（Time类型的TableField其名称必须包含Time）";
				}
			}else if("Enum".equals(_type)){
				//检查Enum类型的Extends字段设置是否为空
				Element extendsProperty = (Element) tableField.selectSingleNode((String.format("./Properties/Property/Name[text()='%s']/..","Extends")));
				if(org.apache.commons.lang3.StringUtils.isBlank(extendsProperty.attributeValue("refentityid"))){
					return "false:"+tableField.attributeValue("name")+"必须设置继承对象";
				}
			}

			if (StringUtils.isBlank(tableField.attributeValue("createdLayer"))) {
				String _name = tableField.attributeValue("name");
				return "false:" + _name + "缺少属性createdLayer";

			}
			if (StringUtils.isBlank(tableField.attributeValue("modifiedLayer"))) {
				String _name = tableField.attributeValue("name");
				return "false:" + _name + "缺少属性modifiedLayer";
			}
			// Component fields are collected for a second pass, because checking them needs the
			// full field list.
			if (tableField.attribute("type") != null && "Component".equals(tableField.attributeValue("type"))) {
				compTableFields.add(tableField);
			}
		}

		// Resolves each Component field's Extends DataType by id. Each DataTypeArrayItem gives an
		// expanded name, field name plus "_" plus sub-name. Example: field "Addr" with sub-item
		// "City" gives "Addr_City", so an existing field "addr_city" fails, since the compare
		// ignores case.
		for (Element compTableField : compTableFields) {
			Element extendsPro = GOTHelper.getProperty(compTableField, "Extends");
			String entityId = extendsPro.attributeValue("refentityid");

			GOTEntity extendsCompDataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, entityId);
			if (extendsCompDataType == null) {
				return "false:" + xml.attributeValue("name") + "." + compTableField.attributeValue("name")
						+ " 为Component类型，其Extends" + Macros.ERROR_PROPERTIES_NULL;
			}
			List<GOTNode> datatypearrayitems = extendsCompDataType.selectNodes(".//DataTypeArrayItem");
			for (GOTNode item : datatypearrayitems) {
				String _name = compTableField.attributeValue("name") + "_" + item.getName();// format为字段名_子字段名
				for (Element item2 : tableFields) {
					if (item2.attributeValue("name").toLowerCase().equals(_name.toLowerCase())) {
						return "false:" + Macros.ERROR_VALUE_NONUNIQUE;
					}
				}
			}

		}

		return "true";
	}

	/**
	 * 验证字段上引用innerid的属性所关联的字段是否都存在，以及索引下是否有重名的TableIndexItem
	 */
	@Override
	protected String validateProperties(Element nodeBeValidated) {
		Element tableIndex;
		List<Element> tableFields;

		// Each Property with an innerid must point at a field with that id and with the name in
		// its Value. Example: innerid 20031 with Value "CustId" needs a TableField with id '20031'
		// and name 'CustId'.
		String xpath = "TableFields/TableField/Properties/Property[@innerid]";
		List<Element> allInnerIdProperties = nodeBeValidated.selectNodes(xpath);
		for (Element innerIdProperty : allInnerIdProperties) {
			String innerId = innerIdProperty.attributeValue("innerid");
			String _name = innerIdProperty.elementText("Value");
			xpath = "TableFields/TableField[@id='" + innerId + "'][@name='" + _name + "']";
			tableFields = nodeBeValidated.selectNodes(xpath);
			if (tableFields.size() <= 0) {
				return "false:" + "属性" + innerIdProperty.elementText("Name") + "关联的字段不存在";
			}
		}

		xpath = "TableIndexes/TableIndex";
		List<Element> tableIndexes = nodeBeValidated.selectNodes(xpath);

		// Duplicate names are counted within one index only. The same item name in two different
		// indexes passes.
		for (Element tableIdx : tableIndexes) {
			tableIndex = (Element) tableIdx;
			List<Element> tableIndexItems = tableIndex.elements("TableIndexItem");
			for (Element tableI : tableIndexItems) {
				Element tableIndexItem = (Element) tableI;
				String _name = tableIndexItem.attributeValue("name");
				List<Element> results = tableIndex.selectNodes("TableIndexItem[@name='" + _name + "']");
				if (results.size() > 1) {
					return "false:" + tableIndex.attributeValue("name") + "下有多个名称为:" + _name + "的TableIndexItem";
				}
			}
		}

		return "true";
	}

	/**
	 * RecordSession和RecordDTB只能在创建Table的Layer中修改，PrimaryIndex不可以被修改
	 */
	@Override
	public String allowPropertyEdit(String propertyName) {
		// RecordSession and RecordDTB are locked unless the table's createdLayer equals the
		// current layer. The table must have a createdLayer attribute, or equals throws.
		String lay = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();// 获取当前layer
		if ((propertyName.equals("RecordSession") || propertyName.equals("RecordDTB"))
				&& !xml.attributeValue("createdLayer").equals(lay)) {
			return Macros.INFO_FALSE;
		}

		if (propertyName.equals("PrimaryIndex")) {
			return Macros.INFO_FALSE;
		}

		// All other properties follow the base class rule.
		return super.allowPropertyEdit(propertyName);
	}

}
