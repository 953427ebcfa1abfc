/*
 * Keeps a per-type buffer of edited but unsaved entities, stored as XML strings keyed by entity
 * id, and merges it over the entities from LoadXmlCore.gotServices so that readers see pending
 * edits in place of stored ones. One shared instance from getInstance holds the buffer. init must
 * run before the update, delete and save methods, which fetch the per-type map and use it without
 * a null check. The entity type is taken from the leading digits of an id. getGotXML resolves a
 * small path language against the merged lists.
 */
package info.dravedor.got.model;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.ui.LoadXML;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

@SuppressWarnings("unchecked")
public class GotXmlDto {

	/**
	 * Created on the first getInstance call and then reused, so every caller shares one gotMap.
	 */
	private static GotXmlDto gotXmlhelp;

	/**
	 * Pending entities: type, then id to the entity's asXML text. Linked maps keep types in the
	 * order init inserted them (EntityType.values()) and ids in first-put order, which
	 * getUnsaveText and getUnsaveEntitys follow.
	 */
	private Map<EntityType, Map<String, String>> gotMap = new LinkedHashMap<EntityType, Map<String, String>>();

	private GotXmlDto() {

	}

	public int getTableCount() {
		return getEntityList(EntityType.Table).size();
	}

	/**
	 * Tables whose lowercased name starts with "sys" count as system tables. For example, tables
	 * SysUser, SYSLOG and Order give 3 - 2 = 1. The merged table list is fetched twice, once here
	 * and once inside getTableCount.
	 */
	public int getBusinessTableCount() {
		List<GOTEntity> tables = getEntityList(EntityType.Table);
		int systemTableCount = (int) tables.stream().filter(entry -> {
			return (entry.getName().toLowerCase().startsWith("sys"));
		}).count();

		return getTableCount() - systemTableCount;
	}

	public int getFormCount() {
		return getEntityList(EntityType.Form).size();
	}

	public static GotXmlDto getInstance() {
		if (gotXmlhelp == null) {
			gotXmlhelp = new GotXmlDto();
		}
		return gotXmlhelp;
	}

	/**
	 * Drops every pending edit and puts an empty map for each EntityType, so later gotMap.get
	 * calls for a known type return a map rather than null.
	 */
	public void init() {
		gotMap.clear();
		EntityType[] entityTypes = EntityType.values();
		for (int i = 0; i < entityTypes.length; i++) {
			gotMap.put(entityTypes[i], new LinkedHashMap<String, String>());
		}
	}

	public List<GOTNode> getGotXML(String path) {
		List<GOTNode> result = new ArrayList<>();
		// The prefixes are stripped in this fixed order, so "GOT/DataDictionary/Forms", "./Forms"
		// and "/Forms" all reduce to a path starting with "Forms".
		if (path.startsWith("GOT/")) {
			path = path.substring(4);
		}
		if (path.startsWith(".")) {
			path = path.substring(1);
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.startsWith("DataDictionary/")) {
			path = path.substring("DataDictionary/".length());
		}
		List<GOTEntity> allNodes = new ArrayList<>();

		// Each plural is tested before its singular because the singular is a prefix of it.
		// Singular Enum and DataType keep their word on the path, which the "Enum[" and
		// "DataType[" tests below accept. The other singulars are stripped like plurals.
		if (path.startsWith("Enums")) {
			allNodes = getEntityList(EntityType.Enum);
			path = path.substring("Enums".length());
		} else if (path.startsWith("Enum")) {
			allNodes = getEntityList(EntityType.Enum);
		} else if (path.startsWith("DataTypes")) {
			allNodes = getEntityList(EntityType.DataType);
			path = path.substring("DataTypes".length());
		} else if (path.startsWith("DataType")) {
			allNodes = getEntityList(EntityType.DataType);
		} else if (path.startsWith("Tables")) {
			allNodes = getEntityList(EntityType.Table);
			path = path.substring("Tables".length());
		} else if (path.startsWith("Table")) {
			allNodes = getEntityList(EntityType.Table);
			path = path.substring("Table".length());
		} else if (path.startsWith("MenuItems")) {
			allNodes = getEntityList(EntityType.MenuItem);
			path = path.substring("MenuItems".length());
		} else if (path.startsWith("MenuItem")) {
			allNodes = getEntityList(EntityType.MenuItem);
			path = path.substring("MenuItem".length());
		} else if (path.startsWith("Menus")) {
			allNodes = getEntityList(EntityType.Menu);
			path = path.substring("Menus".length());
		} else if (path.startsWith("Menu")) {
			allNodes = getEntityList(EntityType.Menu);
			path = path.substring("Menu".length());
		} else if (path.startsWith("Forms")) {
			allNodes = getEntityList(EntityType.Form);
			path = path.substring("Forms".length());
		} else if (path.startsWith("Form")) {
			allNodes = getEntityList(EntityType.Form);
			path = path.substring("Form".length());
		} else if (path.startsWith("Reports")) {
			allNodes = getEntityList(EntityType.Report);
			path = path.substring("Reports".length());
		} else if (path.startsWith("Report")) {
			allNodes = getEntityList(EntityType.Report);
			path = path.substring("Report".length());
		} else if (path.startsWith("Classes")) {
			allNodes = getEntityList(EntityType.Class);
			path = path.substring("Classes".length());
		} else if (path.startsWith("Class")) {
			allNodes = getEntityList(EntityType.Class);
			path = path.substring("Class".length());
		} else {
			// 匹配不到的乱七八糟的情况 给个异常！
			throw new RuntimeException("非法的节点解析路径：" + path);
		}

		// Nothing left after the type word means the whole list of that type is returned.
		if (StringUtils.isBlank(path)) {
			for (GOTEntity entityNode : allNodes) {
				result.add(entityNode);
			}
			return result;
		}
		// Only a path containing "]" and starting with a bracket form is treated as a filter. Any
		// other remainder falls through to the plain XPath loop at the end.
		if (path.contains("]")) {
			if (path.startsWith("[") || path.startsWith("Enum[") || path.startsWith("DataType[") || path.startsWith("Table[")
					|| path.startsWith("Menu[") || path.startsWith("MenuItem[") || path.startsWith("Form[")
					|| path.startsWith("Report[") || path.startsWith("Class[")) {
				path = path.trim();
				// Only the first bracket pair is the condition. Everything after the first "]",
				// including any further brackets, becomes the child XPath.
				String condition = path.substring(path.indexOf("[") + 1, path.indexOf("]"));
				String childPath = path.substring((path.indexOf("]") + 1));
				// " or " is tested before " and ", so a condition containing both is split on " or
				// " only.
				if (condition.contains(" or ")) {
					String[] conditions = condition.split(" or ");
					for (GOTEntity entityNode : allNodes) {
						for (String string : conditions) {
							// The first matching part decides the entity. The break stops the same
							// entity or its children from being added once per matching part.
							if (analysisXpath(entityNode, string)) {
								if (StringUtils.isNotBlank(childPath)) {
									result.addAll(entityNode.selectNodes(childPath));
									break;
								}
								result.add(entityNode);
								break;
							}
						}
					}
					return result;
				}
				// Every part must match. The inner loop stops at the first failing part.
				if (condition.contains(" and ")) {
					String[] conditions = condition.split(" and ");
					for (GOTEntity entityNode : allNodes) {
						boolean flag = true;
						for (String string : conditions) {
							if (!analysisXpath(entityNode, string)) {
								flag = false;
								break;
							}
						}
						if (flag) {
							if (StringUtils.isNotBlank(childPath)) {
								result.addAll(entityNode.selectNodes(childPath));
							} else {
								result.add(entityNode);
							}
						}
					}
					return result;
				}
				// A single condition returns after the first matching entity, so the result holds
				// at most one entity or that one entity's selected children.
				for (GOTEntity entityNode : allNodes) {
					if (analysisXpath(entityNode, condition)) {
						if (StringUtils.isNotBlank(childPath)) {
							result.addAll(entityNode.selectNodes(childPath));
						} else {
							result.add(entityNode);
						}
						return result;
					}
				}
				return result;
			}
		}
		// Remainders such as "/Columns" are run as XPath on every entity, and all matches are
		// concatenated in entity order.
		for (GOTEntity entityNode : allNodes) {
			result.addAll(entityNode.selectNodes(path));
		}
		return result;
	}

	private boolean analysisXpath(GOTEntity entityNode, String string) {
		string = string.trim();
		String attr = string.substring(string.indexOf("@") + 1, string.indexOf("="));
		String value = string.substring(string.indexOf("'") + 1, string.lastIndexOf("'"));
		return value.equals(entityNode.getAttributeValue(attr));
	}

	@Deprecated
	public List<Element> currentElements(EntityType entityType) {
		// Uses the merged list, so pending edits appear in place of stored entities.
		List<GOTEntity> entityList = getEntityList(entityType);
		return entityList.stream().map(e -> e.toElement()).collect(Collectors.toList());

	}

	@Deprecated
	public Element getEntity(String entityId) {
		GOTEntity entity = getEntityById(entityId);
		if (entity != null) {
			return entity.toElement();
		}
		return null;
	}

	/**
	 * Reads the tree item's elementId, elementEntityId and elementName data. elementName must be
	 * set, since toString is called on it unchecked. With no entity id the item is a grouping
	 * node, and a fresh empty element of that name is returned. With equal ids the whole entity is
	 * returned. Otherwise the element is searched inside the entity, by id or by tree position.
	 */
	@Deprecated
	public Element getCurrentElement(TreeItem treeItem) {
		if (treeItem == null || treeItem.isDisposed()) {
			return null;
		}
		String elementId = treeItem.getData("elementId") == null ? null
				: treeItem.getData("elementId").toString();
		String elementEntityId = treeItem.getData("elementEntityId") == null ? null
				: treeItem.getData("elementEntityId").toString();
		String elementName = treeItem.getData("elementName").toString();
		if (elementEntityId == null) {
			Element root = GOTXMLHelper.createElement(elementName);
			return root;
		}
		if (elementEntityId.equals(elementId)) {
			return getEntity(elementEntityId.toString());
		} else {
			Element entityEle = getEntity(elementEntityId.toString());
			if (entityEle == null)
				return null;
			if (elementId != null) {
				String xpath = "//" + elementName + "[@id='" + elementId + "']";
				List<Element> elements = entityEle.selectNodes(xpath);
				for (Element element : elements) {
					if (element.attributeValue("id").equals(elementId)) {
						return element;
					}
				}
			} else {
				String xpath = "//" + elementName;
				List<Element> elements = entityEle.selectNodes(xpath);
				for (Element element : elements) {
					// Tree items and DOM parents are climbed one level each per step until a tree
					// item carrying an elementId is reached. The element matches when that item's
					// id equals the id of the DOM ancestor reached in the same number of steps.
					TreeItem parent = treeItem.getParentItem();
					Element parentParent = element.getParent();
					while (parent.getData("elementId") == null) {
						parent = parent.getParentItem();
						parentParent = parentParent.getParent();
					}
					if (parent.getData("elementId").toString().equals(parentParent.attributeValue("id"))) {
						return element;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Adds saved="0" to the element itself when absent, then buffers its XML under the type
	 * derived from its id. An id with no known type prefix gives a null type and no map, so the
	 * put fails. Elements without an id throw Error.
	 */
	public void updateEntityElement(Element element) {
		String entityId = element.attributeValue("id");
		if (entityId != null) {
			if (element.attribute("saved") == null) {
				element.addAttribute("saved", "0");
			}
			EntityType entityType = getEntityTypeById(entityId);
			Map<String, String> map = gotMap.get(entityType);
			map.put(entityId, element.asXML());
			gotMap.put(entityType, map);
		} else {
			throw new Error("更新节点不是实体节点：" + element.getName());
		}
	}

	/**
	 * Any exception in this sequence, including a missing per-type map, is rethrown as an Error
	 * carrying only the entity name.
	 */
	public void updateEntityElement(GOTEntity element) {
		try {
			String entityId = element.getId();
			if (!element.hasAttribute("saved")) {
				element.setAttributeValue("saved", "0");
				// Runs right after the attribute change, ahead of the asXML call below.
				element.applyModifier();
			}
			EntityType entityType = getEntityTypeById(entityId);
			Map<String, String> map = gotMap.get(entityType);
			map.put(entityId, element.asXML());
			gotMap.put(entityType, map);
		} catch (Exception e) {
			throw new Error("更新实体节点时出现异常：" + element.getName());
		}
	}

	@Deprecated
	public void addEntityElement(Element element) {
		updateEntityElement(element);
	}

	/**
	 * Only the buffered copy is dropped. Nothing here touches the entity held by gotServices.
	 */
	@Deprecated
	public void deleteEntityElement(Element element) {
		String entityId = element.attributeValue("id");
		EntityType entityType = getEntityTypeById(entityId);
		Map<String, String> temps = gotMap.get(entityType);
		temps.remove(entityId);
		gotMap.put(entityType, temps);
	}

	/**
	 * Concatenates type name and pending count for each type with pending entries, in gotMap order
	 * and without separators. For example, two pending Tables and one pending Form give "Table[2]"
	 * and "Form[1]" joined. The result is empty when nothing is pending.
	 */
	public String getUnsaveText() {
		String text = "";
		for (EntityType key : gotMap.keySet()) {
			Map<String, String> map = gotMap.get(key);
			if (map.values().size() > 0) {
				text += key.name() + "[" + map.values().size() + "]";
			}
		}
		return text;
	}

	/**
	 * Names of all merged entities of the same type as the given id, leaving out the entity with
	 * that exact id.
	 */
	public List<String> typesNameList(String enyityId) {
		EntityType entityType = getEntityTypeById(enyityId);
		List<GOTEntity> tables = getEntityList(entityType);
		return tables.stream().filter(t -> !t.getId().equals(enyityId)).map(t -> t.getName())
				.collect(Collectors.toList());
	}
	
	/**
	 * The ids come from getEntityList's id-keyed map, so they are unique and toMap cannot hit a
	 * duplicate key.
	 */
	public Map<String, String> typesNameIdList(String enyityId) {
		EntityType entityType = getEntityTypeById(enyityId);
		List<GOTEntity> tables = getEntityList(entityType);
		return tables.stream().filter(t -> !t.getId().equals(enyityId))
				.collect(Collectors.toMap(t -> t.getId(), t -> t.getName()));
	}

	/**
	 * Drops any "package." prefix, then matches the first two digits. For example, "pkg.30017"
	 * becomes "30017", which is a Table. Reports use "73". A blank id or an unlisted prefix gives
	 * null.
	 */
	private EntityType getEntityTypeById(String entityId) {
		if (StringUtils.isBlank(entityId))
			return null;
		if (entityId.contains("."))
			entityId = entityId.substring(entityId.lastIndexOf(".") + 1);// 处理entityid为packagename.entityid的情况
		if (entityId.startsWith("10")) {
			return EntityType.Enum;
		}
		if (entityId.startsWith("20")) {
			return EntityType.DataType;
		}
		if (entityId.startsWith("30")) {
			return EntityType.Table;
		}
		if (entityId.startsWith("40")) {
			return EntityType.Form;
		}
		if (entityId.startsWith("50")) {
			return EntityType.MenuItem;
		}
		if (entityId.startsWith("60")) {
			return EntityType.Menu;
		}
		if (entityId.startsWith("73")) {
			return EntityType.Report;
		}
		if (entityId.startsWith("80")) {
			return EntityType.Class;
		}
		return null;
	}

	/**
	 * A pending copy wins over the service's entity. A null type gives null without asking the
	 * service.
	 */
	public GOTEntity getEntityById(String entityId) {
		EntityType entityType = getEntityTypeById(entityId);
		return getEntityByIdAndType(entityType, entityId);
	}
	
	
	/**
	 * Same lookup as getEntityById, except that the service's entity is rebuilt through
	 * GOTEntity.parse from its toString text.
	 */
	public GOTEntity getGOTEntityById(String entityId) {
		EntityType entityType = getEntityTypeById(entityId);
		if (entityType == null)
			return null;

		Map<String, String> map = gotMap.get(entityType);
		if (map != null && map.containsKey(entityId)) {
			return GOTEntity.parse(map.get(entityId));
		}

		return GOTEntity.parse(LoadXmlCore.gotServices.getEntity(entityId).toString());
	}

	public GOTEntity getEntityByIdAndType(EntityType entityType, String entityId) {
		if (entityType == null)
			return null;

		Map<String, String> map = gotMap.get(entityType);
		if (map != null && map.containsKey(entityId)) {
			return GOTEntity.parse(map.get(entityId));
		}

		return LoadXmlCore.gotServices.getEntity(entityId);

	}

	/**
	 * Searches the merged list. When several entities share the name, findAny may return any one
	 * of them.
	 */
	public GOTEntity getEntityByName(EntityType entityType, String name) {
		Optional<GOTEntity> findAny = getEntityList(entityType).stream().filter(n -> n.getName().equals(name))
				.findAny();
		if (findAny.isPresent()) {
			return findAny.get();
		}
		return null;
	}

	/**
	 * Menus follow their position in the service's menu order list; an empty list leaves them
	 * unsorted. For example, with order [m2, m1], m2 sorts before m1 and an unlisted m3 goes last.
	 * Other types sort by name ignoring case, either raw or through LoadXML.fmt depending on
	 * GOTUtil.button_pre.
	 */
	public List<GOTEntity> getServiceEntitys(EntityType entityType, boolean order) {
		List<GOTEntity> entityLists = LoadXmlCore.gotServices.getEntity(entityType);
		if (!order)
			return entityLists;
		Comparator<GOTEntity> comparator = null;
		if (EntityType.Menu.equals(entityType)) {
			List<String> menuOrders = LoadXmlCore.gotServices.getMenuOrder();
			if (menuOrders.size() > 0) {
				comparator = new Comparator<GOTEntity>() {
					@Override
					public int compare(GOTEntity o1, GOTEntity o2) {
						int o1Index = menuOrders.indexOf(o1.getId());
						int o2Index = menuOrders.indexOf(o2.getId());
						// menus missing from the order list go last
						if (o1Index == -1 && o2Index == -1)
							return 0;
						if (o1Index == -1)
							return 1;
						if (o2Index == -1)
							return -1;
						// Both indexes are non-negative list positions here, so their difference
						// gives the ordering sign.
						return o1Index - o2Index;
					}
				};
			}
		} else {
			comparator = new Comparator<GOTEntity>() {
				@Override
				public int compare(GOTEntity o1, GOTEntity o2) {
					if (GOTUtil.button_pre) {
						return o1.getName().compareToIgnoreCase(o2.getName());
					} else {
						return LoadXML.fmt(o1.getName(), 1).compareToIgnoreCase(LoadXML.fmt(o2.getName(), 1));
					}
				}
			};
		}
		if (comparator != null) {
			return entityLists.stream().sorted(comparator).collect(Collectors.toList());
		}
		return entityLists;
	}

	/**
	 * Service entities are keyed by id, so duplicate ids from the service make toMap throw
	 * IllegalStateException. Pending copies then replace or add entries by id. The result follows
	 * the map's iteration order, not the service list's order.
	 */
	public List<GOTEntity> getEntityList(EntityType entityType) {
		List<GOTEntity> entityLists = getServiceEntitys(entityType, false);

		Map<String, GOTEntity> entitys = entityLists.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));

		Map<String, String> map = gotMap.get(entityType);
		if (map != null) {
			for (String entityId : map.keySet()) {
				entitys.put(entityId, GOTEntity.parse(map.get(entityId)));
			}
		}
		return new ArrayList<GOTEntity>(entitys.values());
	}
	
	
	/**
	 * Same merge as getEntityList, except that service entities are first rebuilt through
	 * GOTEntity.parse from their toString text.
	 */
	public List<GOTEntity> getGOTEntityList(EntityType entityType) {
		List<GOTEntity> entityLists = getServiceEntitys(entityType, false);

		Map<String, GOTEntity> entitys = entityLists.stream().collect(Collectors.toMap(e -> e.getId(), e -> GOTEntity.parse(e.toString())));

		Map<String, String> map = gotMap.get(entityType);
		if (map != null) {
			for (String entityId : map.keySet()) {
				entitys.put(entityId, GOTEntity.parse(map.get(entityId)));
			}
		}
		return new ArrayList<GOTEntity>(entitys.values());
	}

	public boolean ifInUnsaveMap(String entityId) {
		EntityType entityType = getEntityTypeById(entityId);
		Map<String, String> map = gotMap.get(entityType);
		if (map != null && map.containsKey(entityId)) {
			return true;
		}
		return false;
	}

	/**
	 * Entries that GOTEntity.parse returns null for are skipped.
	 */
	public List<GOTEntity> getUnsaveEntitys() {
		// Flattens every type's pending map, in gotMap order, into parsed entities.
		return gotMap.values().stream().flatMap(map -> map.values().stream()).map(e -> GOTEntity.parse(e))
				.filter(e -> e != null).collect(Collectors.toList());
	}

	/**
	 * Same ordering rules as getServiceEntitys, applied to one type's pending entries. The
	 * per-type map must exist, so init must have run. Unlike getUnsaveEntitys, null parse results
	 * are kept.
	 */
	public List<GOTEntity> getUnsaveEntity(EntityType entityType, boolean order) {
		List<GOTEntity> entityLists = gotMap.get(entityType).values().stream().map(e -> GOTEntity.parse(e))
				.collect(Collectors.toList());
		if (!order)
			return entityLists;
		Comparator<GOTEntity> comparator = null;
		if (EntityType.Menu.equals(entityType)) {
			List<String> menuOrders = LoadXmlCore.gotServices.getMenuOrder();
			if (menuOrders.size() > 0) {
				comparator = new Comparator<GOTEntity>() {
					@Override
					public int compare(GOTEntity o1, GOTEntity o2) {
						int o1Index = menuOrders.indexOf(o1.getId());
						int o2Index = menuOrders.indexOf(o2.getId());
						// menus missing from the order list go last
						if (o1Index == -1 && o2Index == -1)
							return 0;
						if (o1Index == -1)
							return 1;
						if (o2Index == -1)
							return -1;
						return o1Index - o2Index;
					}
				};
			}
		} else {
			comparator = new Comparator<GOTEntity>() {
				@Override
				public int compare(GOTEntity o1, GOTEntity o2) {
					if (GOTUtil.button_pre) {
						return o1.getName().compareToIgnoreCase(o2.getName());
					} else {
						return LoadXML.fmt(o1.getName(), 1).compareToIgnoreCase(LoadXML.fmt(o2.getName(), 1));
					}
				}
			};
		}
		if (comparator != null) {
			return entityLists.stream().sorted(comparator).collect(Collectors.toList());
		}
		return entityLists;
	}

	/**
	 * Called once an entity is saved: its pending copy leaves the buffer, so later reads fall back
	 * to gotServices.
	 */
	public void saveEntity(String entityId) {
		EntityType entityType = getEntityTypeById(entityId);
		Map<String, String> temps = gotMap.get(entityType);
		temps.remove(entityId);
		gotMap.put(entityType, temps);
	}

	/**
	 * Matches the plural name exactly and case-sensitively. "Classs" and "Classes" both produce a
	 * "Classes" root. Any other name returns null.
	 */
	public Element getCurrentElements(String entityType) {
		if (entityType.equals("Enums")) {
			Element root = GOTXMLHelper.createElement("Enums");
			addNode(root, EntityType.Enum);
			return root;
		}
		if (entityType.equals("Tables")) {
			Element root = GOTXMLHelper.createElement("Tables");
			addNode(root, EntityType.Table);
			return root;
		}
		if (entityType.equals("DataTypes")) {
			Element root = GOTXMLHelper.createElement("DataTypes");
			addNode(root, EntityType.DataType);
			return root;
		}
		if (entityType.equals("Menus")) {
			Element root = GOTXMLHelper.createElement("Menus");
			addNode(root, EntityType.Menu);
			return root;
		}
		if (entityType.equals("MenuItems")) {
			Element root = GOTXMLHelper.createElement("MenuItems");
			addNode(root, EntityType.MenuItem);
			return root;
		}
		if (entityType.equals("Forms")) {
			Element root = GOTXMLHelper.createElement("Forms");
			addNode(root, EntityType.Form);
			return root;
		}
		if (entityType.equals("Reports")) {
			Element root = GOTXMLHelper.createElement("Reports");
			addNode(root, EntityType.Report);
			return root;
		}
		if (entityType.equals("Classs") || entityType.equals("Classes")) {
			Element root = GOTXMLHelper.createElement("Classes");
			addNode(root, EntityType.Class);
			return root;
		}
		return null;
	}

	/**
	 * Appends each merged entity of the type as a child element of node.
	 */
	private void addNode(Element node, EntityType entityType) {
		List<GOTEntity> entityList = getEntityList(entityType);
		for (GOTEntity entity : entityList) {
			node.add(entity.toElement());
		}
	}

}
