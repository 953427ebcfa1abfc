/*
 * Base editing rules for a node in the designer tree, each instance wrapping one dom4j element
 * (xml) and its resolver definition (resolverNode), both set by NodeFactory. The tree calls the
 * allow and validate hooks before edits, deletes and drags, and the doBefore and doAfter hooks
 * around inserts and property or name changes. Static helpers find a node's entity, hand out inner
 * ids and decide promotion between layers, reading the current layer and solution from
 * ObjectContainer.
 */
package dravedor.gdt.designer.core.got.node;

import com.alibaba.fastjson.JSONObject;
import com.ximpleware.VTDException;

import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.event.ValidationResult;
import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.swt.events.MouseEvent;

/**
 * GOT节点的编辑规则基类：包装一个dom4j节点及其解析器(resolver)定义。
 * 缺省规则：可进入、可编辑、可删除；有子节点类型时可新增；属性按解析器的Nonblank/Type/Items校验，
 * 修改后按Ref设置引用、按NameBy改名；新节点取当前层、唯一的名称和实体的下一个内部id；不接受拖入。
 */
public abstract class NodeGOT {

	/**
	 * Set by NodeFactory.getNode right after construction; the hooks that read the node assume it
	 * is set.
	 */
	public Element xml;

	/**
	 * Null when the resolver has no definition for the element; each hook that reads it checks for
	 * null first.
	 */
	public ResolverNode resolverNode;

	/**
	 * 属性表格的右键菜单，menuitem子节点有func和label
	 */
	public static Element gridRightMenuData = ResolverNodeFactory.getGridMenu();

	/**
	 * 表格正在修改的属性原有的refentityid
	 */
	protected String refentityId;

	/**
	 * 节点自己或其所属的实体节点，不在实体中时为null
	 */
	public static Element getEntity(Element node) {
		// Starts at the node itself and climbs parents; each step does a resolver lookup on the
		// element's name and type.
		while (node != null && !isEntity(node)) {
			node = node.getParent();
		}
		return node;
	}

	public static boolean isEntity(Element node) {
		ResolverNode resolver = ResolverNode.getNode(node);
		return resolver != null && "entity".equals(resolver.getInfoValue("NodeType"));
	}

	/**
	 * 实体的nextInnerId，并将其加一
	 */
	public static String getNextInnerId(Element entity) {
		// Throws NumberFormatException when nextInnerId is missing or not numeric; e.g.
		// nextInnerId=7 returns '7' and leaves '8'.
		String id = entity.attributeValue("nextInnerId");
		entity.addAttribute("nextInnerId", String.valueOf(Long.parseLong(id) + 1));
		return id;
	}

	public static String getNextInnerId(GOTNode entity) {
		String id = entity.getAttributeValue("nextInnerId");
		entity.setAttributeValue("nextInnerId", String.valueOf(Long.parseLong(id) + 1));
		entity.getEntity().applyModifier();
		return id;
	}

	/**
	 * 下层修改的实体可提升到当前层；插件层只可提升本方案在app层创建的Table、Form、MenuItem和Menu
	 */
	public static boolean canPromote(Element entity) {
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		LayerLevelManager levels = ObjectContainer.getInstance(LayerLevelManager.class);
		String layer = layers.getCurrentLayer();
		// Passes this test only when modifiedLayer's level is strictly below the current layer's,
		// e.g. 2 below 3 passes, 3 and 3 does not.
		if (levels.getLayerLevel(entity.attributeValue("modifiedLayer")) >= levels.getLayerLevel(layer)) {
			return false;
		}
		// Outside plg any such entity passes; in plg, id 'Sol.Table1' passes for solution 'Sol'
		// only if createdLayer is app and the element is Table, Form, MenuItem or Menu.
		return !"plg".equals(layer) || ("app".equals(entity.attributeValue("createdLayer"))
				&& entity.attributeValue("id").startsWith(layers.getCurrentSolutionName() + ".")
				&& Arrays.asList("Table", "Form", "MenuItem", "Menu").contains(entity.getName()));
	}

	/**
	 * 节点的右键菜单(解析器中定义)，menuitem子节点有func和label
	 */
	public static Element getContextMenu(Element node) {
		ResolverNode resolver = ResolverNode.getNode(node);
		// Without a definition the result is a new empty ContextMenu element.
		return resolver == null ? GOTXMLHelper.createElement("ContextMenu") : resolver.getContextMenu();
	}

	public String allowDcEnter() {
		return Macros.INFO_TRUE;
	}

	public String allowEdit() {
		return Macros.INFO_TRUE;
	}

	public Boolean allowNew() {
		// New children are allowed when there is no definition or the definition lists at least
		// one Child.
		return resolverNode == null || !resolverNode.getChildNodes().isEmpty();
	}

	public Boolean autoEdit() {
		return true;
	}

	public Boolean editOnCreate() {
		return resolverNode != null && Macros.INFO_TRUE.equals(resolverNode.getInfoValue("EditOnCreate"));
	}

	/**
	 * INFO_TRUE可编辑，INFO_FALSE不可编辑(不提示)，其他为不可编辑的提示
	 */
	public String allowPropertyEdit(String propertyName) {
		return Macros.INFO_TRUE;
	}

	/**
	 * INFO_TRUE可删除，否则为INFO_FALSE或INFO_FALSE:提示
	 */
	public String validateDelete() {
		return Macros.INFO_TRUE;
	}

	/**
	 * 按解析器校验属性值：Nonblank为true时不能为空，boolean和enum的值须在选项中；通过时为null
	 */
	public ValidationResultEvent validateProperty(Element property) {
		String name = property.elementText("Name");
		String value = property.elementText("Value");
		// Properties the definition does not declare are never validated.
		if (resolverNode == null || resolverNode.getPropertyValue(name, "Name") == null) {
			return null;
		}
		String type = resolverNode.getPropertyValue(name, "Type");
		String message = null;
		// Nonblank is checked first; a blank boolean or enum value passes unless Nonblank is true.
		if (Macros.INFO_TRUE.equals(resolverNode.getPropertyValue(name, "Nonblank")) && StringUtils.isBlank(value)) {
			message = Macros.ERROR_PROPERTIES_NULL;
		} else if (StringUtils.isNotBlank(value) && ("boolean".equals(type) || "enum".equals(type))
				&& !getPropertyItemEditorArray(name, "", null).contains(value)) {
			message = Macros.ERROR_VALUE_UNLAWFUL;
		}
		if (message == null) {
			return null;
		}
		ValidationResultEvent event = new ValidationResultEvent("invalid");
		event.results = new ArrayList<ValidationResult>();
		event.results.add(new ValidationResult(true, "Property", message, message));
		return event;
	}

	/**
	 * 属性修改前的校验，通过时为null
	 */
	public ValidationResultEvent validatePropertyChanged(Element property) {
		return null;
	}

	/**
	 * 属性修改后：设置引用，按属性改名，节点改由当前层修改。args[0]为原值
	 */
	public void doAfterPropertyModified(Element property, String... args) {
		addRelation(property);
		changeNameByProperty(property);
		// Only elements already carrying modifiedLayer get the current layer; doBeforeInsert never
		// gives it to Properties, Property, Name or Value elements.
		if (xml.attribute("modifiedLayer") != null) {
			xml.addAttribute("modifiedLayer", currentLayer());
		}
	}

	/**
	 * 按解析器的Ref由值设置引用：实体内节点设innerid，实体设refentityid；找不到时去掉
	 */
	protected void addRelation(Element property) {
		// A Ref starting with './' is an XPath relative to the entity, matched by name to store
		// innerid; any other Ref is a space-separated list of EntityType names matched by entity
		// name to store refentityid.
		String ref = resolverNode == null ? null : resolverNode.getPropertyValue(property.elementText("Name"), "Ref");
		if (StringUtils.isBlank(ref)) {
			return;
		}
		String value = property.elementText("Value");
		boolean inner = ref.startsWith("./");
		String id = null;
		if (StringUtils.isNotBlank(value) && inner) {
			Element entity = getEntity(xml);
			Element target = entity == null ? null
					: (Element) entity.selectSingleNode(String.format("%s[@name='%s']", ref, value));
			id = target == null ? null : target.attributeValue("id");
		} else if (StringUtils.isNotBlank(value)) {
			GOTEntity current = StringUtils.isBlank(refentityId) ? null : GotXmlDto.getInstance().getEntityById(refentityId);
			// If refentityId still names an entity with this value, that id stays and the loop
			// looks nothing up; otherwise the first type in Ref order with an entity of that name
			// wins.
			id = current != null && value.equals(current.getName()) ? refentityId : null;
			for (String type : ref.split(" ")) {
				// Each Ref token must be an EntityType constant name, or valueOf throws
				// IllegalArgumentException.
				GOTEntity entity = id == null ? GotXmlDto.getInstance().getEntityByName(EntityType.valueOf(type), value) : null;
				id = entity == null ? id : entity.getId();
			}
		}
		// When no target is found, including for a blank value, any old reference attribute is
		// removed.
		String attribute = inner ? "innerid" : "refentityid";
		if (id != null) {
			property.addAttribute(attribute, id);
		} else if (property.attribute(attribute) != null) {
			property.remove(property.attribute(attribute));
		}
	}

	/**
	 * 名称随解析器Info/NameBy指定的属性的值
	 */
	protected void changeNameByProperty(Element property) {
		String nameBy = resolverNode == null ? null : resolverNode.getInfoValue("NameBy");
		String value = property.elementText("Value");
		if (property.elementText("Name").equals(nameBy) && StringUtils.isNotBlank(value)) {
			xml.addAttribute("name", value);
		}
	}

	/**
	 * 改名后，实体内以innerid引用本节点的属性的值随之改为新名称
	 */
	public void doAfterNameModified(String oldName) {
		// Referencing properties are found by innerid, which a rename keeps, and take the new name
		// as their Value.
		for (Element property : getRelationInEntity()) {
			property.element("Value").setText(xml.attributeValue("name"));
		}
	}

	/**
	 * 实体内以innerid引用本节点的属性
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getRelationInEntity() {
		Element entity = getEntity(xml);
		String id = xml.attributeValue("id");
		// Nodes outside an entity, or without an id, have no references and give an empty list.
		if (entity == null || StringUtils.isBlank(id)) {
			return new ArrayList<Element>();
		}
		return entity.selectNodes(String.format(".//Properties/Property[@innerid='%s']", id));
	}

	/**
	 * 下拉框的选项：boolean为true/false，enum为解析器的Items，comboBox为Ref引用的实体或实体内节点的名称，
	 * 枚举的Default为枚举项名；fixedRegular不为空时只留匹配它的
	 */
	@SuppressWarnings("unchecked")
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode innerNode) {
		List<String> array = new ArrayList<String>();
		String type = resolverNode == null ? null : resolverNode.getPropertyValue(propertyName, "Type");
		String ref = resolverNode == null ? null : resolverNode.getPropertyValue(propertyName, "Ref");
		try {
			// Enum defaults come first, as the value field of each JSON item from GOTHelper;
			// VTDException is rethrown unchecked.
			if ("Default".equals(propertyName) && innerNode != null && GOTHelper.isEnumDefault(innerNode)) {
				for (String item : GOTHelper.getDataSourceByTableField(innerNode)) {
					array.add(JSONObject.parseObject(item).getString("value"));
				}
			}
		} catch (VTDException e) {
			throw new RuntimeException(e);
		}
		if ("boolean".equals(type)) {
			array.addAll(Arrays.asList(Macros.INFO_TRUE, Macros.INFO_FALSE));
		} else if ("enum".equals(type)) {
			// splitPreserveAllTokens keeps empty items, e.g. 'A,,B' gives A, an empty item, then
			// B.
			array.addAll(Arrays.asList(StringUtils.splitPreserveAllTokens(resolverNode.getPropertyValue(propertyName, "Items"), ',')));
		} else if (StringUtils.isNotBlank(ref) && ref.startsWith("./") && getEntity(xml) != null) {
			for (Element node : (List<Element>) getEntity(xml).selectNodes(ref)) {
				array.add(node.attributeValue("name"));
			}
		} else if (StringUtils.isNotBlank(ref)) {
			for (String entityType : ref.split(" ")) {
				for (GOTEntity entity : GotXmlDto.getInstance().getEntityList(EntityType.valueOf(entityType))) {
					array.add(entity.getName());
				}
			}
		}
		if (StringUtils.isNotBlank(fixedRegular)) {
			// String.matches must match the whole item, e.g. 'A.*' keeps 'Abc' and drops 'xA'.
			array.removeIf(item -> !item.matches(fixedRegular));
		}
		return array;
	}

	public void setRefentityId(String refentityId) {
		this.refentityId = refentityId;
	}

	/**
	 * 插入前：节点及其下各节点由当前层创建和修改
	 */
	@SuppressWarnings("unchecked")
	public void doBeforeInsert() {
		String layer = currentLayer();
		// descendant-or-self stamps the node itself as well as its whole subtree.
		for (Element node : (List<Element>) xml.selectNodes(
				"descendant-or-self::*[not(self::Properties or self::Property or self::Name or self::Value)]")) {
			node.addAttribute("createdLayer", layer);
			node.addAttribute("modifiedLayer", layer);
		}
	}

	/**
	 * 插入后：没有名称时取其表(Table属性)的短名称(拖入的表新建的数据源)，按解析器name属性的Unique取唯一的名称，
	 * 空id取实体的下一个内部id，实体标为未保存
	 */
	public void doAfterInsert() {
		// Only an existing but blank name is filled, with the last dotted segment of the Table
		// value, e.g. 'mod.Customer' gives 'Customer'; a missing name attribute stays missing.
		if (xml.attribute("name") != null && StringUtils.isBlank(xml.attributeValue("name"))) {
			xml.addAttribute("name", StringUtils.substringAfterLast("." + GOTHelp.getPPAttValue(xml, "Name", "Table"), "."));
		}
		// Uniqueness runs after the fill, so a filled name is also de-duplicated.
		String unique = resolverNode == null ? null : resolverNode.getAttributeValue("name", "Unique");
		if ("brother".equals(unique)) {
			setBrotherUniqueName(xml);
		} else if ("inner".equals(unique)) {
			setInnerUniqueName(xml);
		}
		Element entity = getEntity(xml);
		// Only inner nodes with an existing blank id get one; an entity (entity == xml) keeps its
		// own id.
		if (entity != null && entity != xml && xml.attribute("id") != null && StringUtils.isBlank(xml.attributeValue("id"))) {
			xml.addAttribute("id", getNextInnerId(entity));
		}
		setUnsaved();
	}

	/**
	 * 没有getInsertChildBefore时插在最后(append)或最前
	 */
	public String getInsertAt() {
		return "append";
	}

	public Element getInsertChildBefore(Element parent) {
		return null;
	}

	/**
	 * 拖入src时新建的节点，null为不接受
	 */
	public NodeGOT getAccpDragNewNode(Element src) {
		return null;
	}

	/**
	 * 拖入时新建的节点(尚未插入)
	 */
	protected NodeGOT doAccpDragNew(String nodeName, String type) {
		return NodeFactory.createNode(nodeName, type, "");
	}

	/**
	 * 拖入的新节点插入到本节点下(self)、本节点前(parent)，或不接受拖入(false)
	 */
	public String getAccpDragNewInsertBase() {
		return Macros.INFO_FALSE;
	}

	public void doAfterDragDroped() {
	}

	public String validateAccpDragNew(Element srcItem) {
		// Accepts a drop exactly when getAccpDragNewInsertBase is not INFO_FALSE, so overriding
		// the base alone enables drops.
		return Macros.INFO_FALSE.equals(getAccpDragNewInsertBase()) ? Macros.INFO_FALSE : Macros.INFO_TRUE;
	}

	/**
	 * 兄弟节点间拖动：true为移到本节点前，down为移到本节点下，其他为不允许的提示
	 */
	public String validateAccpDragMove(Element srcItem, MouseEvent event) {
		return Macros.INFO_TRUE;
	}

	/**
	 * 同类的实体(同一分组下)，或同名节点且父节点内容相同(拖动的源与目标取自不同的副本，不能按对象比较)
	 */
	public Boolean isSibling(Element srcItem) {
		if (isEntity(srcItem) && isEntity(xml)) {
			return srcItem.getName().equals(xml.getName());
		}
		// Two different parents with identical serialized XML also make the nodes siblings.
		return srcItem.getParent() != null && xml.getParent() != null && srcItem.getName().equals(xml.getName())
				&& srcItem.getParent().asXML().equals(xml.getParent().asXML());
	}

	/**
	 * 拖到本节点：append移为子节点，switch移到本节点前，false按兄弟拖动或拖入新建处理
	 */
	public String moveType(Element srcItem, MouseEvent event) {
		return Macros.INFO_FALSE;
	}

	/**
	 * 名称在所属实体的同名节点中唯一，重复时加序号：Foo、Foo1、Foo2 ...
	 */
	@SuppressWarnings("unchecked")
	protected void setInnerUniqueName(Element node) {
		Element entity = getEntity(node);
		List<String> names = new ArrayList<String>();
		// Same-named elements at any depth in the entity count, except the node itself; outside an
		// entity there are none and the name stays.
		for (Element other : entity == null ? new ArrayList<Element>() : (List<Element>) entity.selectNodes(".//" + node.getName())) {
			if (other != node) {
				names.add(other.attributeValue("name"));
			}
		}
		setUniqueName(node, names);
	}

	/**
	 * 名称在兄弟节点中唯一；实体在同类的实体中唯一
	 */
	@SuppressWarnings("unchecked")
	protected void setBrotherUniqueName(Element node) {
		List<String> names = new ArrayList<String>();
		if (isEntity(node)) {
			// Entities compare against every entity of the EntityType named like the element,
			// skipping the one with this id.
			for (GOTEntity entity : GotXmlDto.getInstance().getEntityList(EntityType.valueOf(node.getName()))) {
				if (!entity.getId().equals(node.attributeValue("id"))) {
					names.add(entity.getName());
				}
			}
		} else if (node.getParent() != null) {
			// Only direct siblings with the same element name count.
			for (Element other : (List<Element>) node.getParent().elements(node.getName())) {
				if (other != node) {
					names.add(other.attributeValue("name"));
				}
			}
		}
		setUniqueName(node, names);
	}

	/**
	 * 所属实体(新实体为其自己)标为未保存
	 */
	protected void setUnsaved() {
		Element entity = getEntity(xml);
		(entity == null ? xml : entity).addAttribute("saved", "0");
	}

	private static void setUniqueName(Element node, List<String> names) {
		String name = node.attributeValue("name");
		String newName = name;
		// The suffix goes on the original name, not the last try: Foo with Foo and Foo1 taken
		// becomes Foo2, not Foo11; an unused name is kept.
		for (int i = 1; names.contains(newName); i++) {
			newName = name + i;
		}
		node.addAttribute("name", newName);
	}

	protected static String currentLayer() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
	}
}
