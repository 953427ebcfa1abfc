/*
 * Builds a data dictionary from entity XML strings. The add methods parse each document and store
 * its root element by id; a later document with the same id replaces the earlier one. getTables
 * turns each non-temporary Table into columns, expanding Component fields into one column per
 * array item of their DataType. Types, sizes and enum ids are resolved by walking Extends
 * references through the stored DataType and Enum elements. Results are built anew on each call.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 由Enum、DataType、Table实体XML构成的数据字典，映射规则见{@link Datadictionary}
 */
public class MemoryDatadictionary implements Datadictionary {

	private static Logger log = Logger.getLogger(MemoryDatadictionary.class);

	/**
	 * The maps are keyed by entity id and keep insertion order, which sets the order of tables and
	 * of Extends lookups.
	 */
	private final Map<String, Element> enums = new LinkedHashMap<String, Element>();
	private final Map<String, Element> dataTypes = new LinkedHashMap<String, Element>();
	private final Map<String, Element> tables = new LinkedHashMap<String, Element>();

	public void addEnumDocuments(String[] documents) {
		add(enums, documents);
	}

	public void addDataTypeDocuments(String[] documents) {
		add(dataTypes, documents);
	}

	public void addTableDocuments(String[] documents) {
		add(tables, documents);
	}

	private static void add(Map<String, Element> entitys, String[] documents) {
		for (String document : documents) {
			try {
				Element root = DocumentHelper.parseText(document).getRootElement();
				entitys.put(root.attributeValue("id"), root);
			} catch (DocumentException e) {
				// One unparsable document aborts the rest of the batch; documents before it stay
				// stored.
				throw new RuntimeException("解析实体失败", e);
			}
		}
	}

	@Override
	public Map<String, Table> getTables() {
		Map<String, Table> result = new LinkedHashMap<String, Table>();
		for (Element element : tables.values()) {
			// Only the exact value "true" excludes a table.
			if ("true".equals(GOTDom4jUtils.getPropertyValue(element, "Temporary"))) {
				continue;
			}
			Table table = new Table(element.attributeValue("id"), dbName(element.attributeValue("name")));
			for (Object object : element.selectNodes("TableFields/TableField")) {
				Element field = (Element) object;
				String name = dbName(field.attributeValue("name"));
				if (!"Component".equals(field.attributeValue("type"))) {
					addColumn(table, field.attributeValue("id"), name, field.attributeValue("type"), field);
					continue;
				}
				// A Component's layout comes from the DataType named by its Extends; without one,
				// a warning is logged and the field adds no columns.
				Element dataType = dataTypes.get(refEntityId(field, "Extends"));
				if (dataType == null) {
					log.warn(String.format("表【%s】的Component字段【%s】找不到DataType", table.name, name));
					continue;
				}
				for (Object item : dataType.selectNodes("DataTypeArray/DataTypeArrayItem")) {
					Element arrayItem = (Element) item;
					Element itemType = dataTypes.get(refEntityId(arrayItem, "RefDataType"));
					if (itemType == null) {
						log.warn(String.format("表【%s】字段【%s】的数组项【%s】找不到DataType", table.name, name,
								arrayItem.attributeValue("name")));
						continue;
					}
					// For field id "f1" named "a.Addr" with item id "i2" named "City", this adds
					// fieldId "f1.i2" and column "a$Addr_City", typed by the item's DataType.
					addColumn(table, field.attributeValue("id") + "." + arrayItem.attributeValue("id"),
							name + "_" + arrayItem.attributeValue("name"), itemType.attributeValue("type"), itemType);
				}
			}
			result.put(table.id, table);
		}
		return result;
	}

	@Override
	public Set<Integer> getEnumValues(String enumId) {
		// A null id returns null without a lookup.
		Element element = enumId == null ? null : enums.get(enumId);
		if (element == null) {
			return null;
		}
		Set<Integer> values = new LinkedHashSet<Integer>();
		for (Object item : element.elements("EnumItem")) {
			String value = GOTDom4jUtils.getPropertyValue((Element) item, "Value");
			if (StringUtils.isNotBlank(value)) {
				// Values are trimmed and parsed as int, so a non-numeric value throws
				// NumberFormatException; duplicate values collapse in the set.
				values.add(Integer.valueOf(value.trim()));
			}
		}
		return values;
	}

	private void addColumn(Table table, String fieldId, String name, String type, Element node) {
		int size = 0;
		String enumId = null;
		switch (type) {
		case "String":
			// StringSize is searched along the Extends chain: "20" gives varchar(20), and none
			// found gives text with size 0.
			String stringSize = inherited(node, "StringSize");
			if (stringSize == null) {
				type = "text";
			} else {
				size = Integer.parseInt(stringSize);
				type = "varchar(" + size + ")";
			}
			break;
		case "Long":
			type = "bigint";
			break;
		case "Enum":
			type = "integer";
			// The last Enum in the chain supplies the enum id.
			for (Element element : extendsChain(node)) {
				if ("Enum".equals(element.getName())) {
					enumId = element.attributeValue("id");
				}
			}
			break;
		case "Decimal":
			String decimals = inherited(node, "NumOfDecimals");
			// A missing NumOfDecimals gives numeric(28,0).
			type = "numeric(28," + (decimals == null ? "0" : decimals) + ")";
			break;
		case "Boolean":
			type = "boolean";
			break;
		case "Date":
			type = "date";
			break;
		case "Time":
			type = "time";
			break;
		case "DateTime":
			type = "timestamp";
			break;
		case "Blob":
			type = "bytea";
			break;
		case "Clob":
			type = "text";
			break;
		default:
			// An unknown type adds no column.
			log.warn(String.format("表【%s】字段【%s】的类型【%s】没有对应的数据库类型", table.name, name, type));
			return;
		}
		table.columns.add(new Column(fieldId, name, type, size, enumId));
	}

	/**
	 * 节点，及其沿Extends引用的DataType、Enum
	 */
	private List<Element> extendsChain(Element node) {
		List<Element> chain = new ArrayList<Element>();
		// A node already in the chain ends the walk, so Extends cycles terminate.
		while (node != null && !chain.contains(node)) {
			chain.add(node);
			String id = refEntityId(node, "Extends");
			// A DataType is preferred over an Enum with the same id; a null or unknown id ends the
			// chain.
			node = dataTypes.containsKey(id) ? dataTypes.get(id) : enums.get(id);
		}
		return chain;
	}

	/**
	 * 节点的属性值，未填时取Extends链上第一个填了的值
	 */
	private String inherited(Element node, String propertyName) {
		for (Element element : extendsChain(node)) {
			String value = GOTDom4jUtils.getPropertyValue(element, propertyName);
			if (StringUtils.isNotBlank(value)) {
				// The node's own value comes first, then each ancestor's in chain order; the value
				// is returned trimmed.
				return value.trim();
			}
		}
		return null;
	}

	private static String refEntityId(Element node, String propertyName) {
		Element property = GOTDom4jUtils.getProperty(node, propertyName);
		return property == null ? null : property.attributeValue("refentityid");
	}

	/**
	 * 数据库中的名称：“a.b.Name”为“a_b$Name”
	 */
	public static String dbName(String name) {
		int index = name.lastIndexOf('.');
		// "a.b.Name" becomes "a_b$Name", while a name without a dot is returned unchanged.
		return index < 0 ? name : name.substring(0, index).replace('.', '_') + "$" + name.substring(index + 1);
	}
}
