/*
 * Applies the chosen analysis items to the entities of the current model. modify walks each
 * per-entity element of the scheme, skips items that are not Must or Choice, and passes the rest
 * to doModifyItem. doModifyItem resolves the matching source and target nodes by nodeType and
 * innerId, then dispatches on modifyType. Structural and property changes apply only when the
 * entity's modified layer is a source deployment. Renames update the properties that reference the
 * node in any entity. Every change is committed through applyModifier on the entity it touched.
 * applyMergeNodeModify rebuilds a node's children from the target, keeping children that the
 * customer created or modified.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 动态修正基类：按修正方案把分析项应用到当前模型(源)的实体上，使源码部署层中的实体(客户的实体)跟上升级包的修改；
 * 节点改名时一并修正引用它的属性值。包部署层的实体随升级包替换，不修改其自身。
 */
public abstract class BaseModify implements Modify {

	protected final Logger log = Logger.getLogger(getClass());

	protected GOTModel sourceGOT;

	protected GOTModel targetGOT;

	protected GOTModel originalTargetGOT;

	public BaseModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		this.sourceGOT = sourceGOT;
		this.targetGOT = targetGOT;
		this.originalTargetGOT = originalTargetGOT;
	}

	/**
	 * 修正方案是某类型的分组元素(如Tables)，其下每个实体元素(带id)含Item；通知与不允许处理的项不处理。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void modify(Element modifyScheme, ProgressMonitor monitor) {
		EntityType entityType = getSupportEntityType();
		// Each child is an entity element with an id attribute, as built by BaseAnalysis.report.
		List<Element> entityModifys = modifyScheme.elements();
		for (Element entityModify : entityModifys) {
			String entityId = entityModify.attributeValue("id");
			monitor.worked(1, String.format("正在修正%s【%s】", entityType, entityId));
			List<Element> modifyItems = entityModify.elements("Item");
			for (Element modifyItem : modifyItems) {
				// A missing or unknown level makes Enum.valueOf throw, which aborts the rest of
				// the scheme.
				ModifyLevel modifyLevel = ModifyLevel.valueOf(modifyItem.attributeValue("modifyLevel"));
				// Notify and Cannot items are skipped; BaseAnalysis itself never creates Choice.
				if (modifyLevel == ModifyLevel.Must || modifyLevel == ModifyLevel.Choice) {
					doModifyItem(entityId, entityType, modifyItem);
				}
			}
		}
	}

	protected abstract EntityType getSupportEntityType();

	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		if (sourceEntity == null || targetEntity == null) {
			// 新增、删除的实体随升级包增删
			return;
		}
		String nodeType = modifyItem.attributeValue("nodeType");
		String innerId = modifyItem.attributeValue("innerId");
		// Ownership is decided once per item from the entity's modifiedLayer.
		boolean own = sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null);
		try {
			GOTNode source = findNode(sourceEntity, nodeType, innerId);
			GOTNode target = findNode(targetEntity, nodeType, innerId);
			// Rename returns without the commit below because renameNode commits every entity it
			// changes.
			switch (modifyType) {
			case Entity_Rename:
			case InnerNode_Rename:
				// Renames also run for entities the current layer does not own, so references
				// elsewhere still follow the new name.
				if (source != null) {
					renameNode(sourceEntity, source, target, own);
				}
				return;
			case InnerNode_Add:
				// The node is added only when the source lacks it; the target node is expected to
				// exist for Add items.
				if (own && source == null) {
					insertNode(sourceEntity, target, target.dumpFragment());
				}
				break;
			case InnerNode_Delete:
				if (own && source != null) {
					source.remove();
				}
				break;
			case InnerNode_Order:
				if (own && source != null && target != null) {
					// Moves the node by cutting and re-inserting it, which keeps the source
					// content and only takes the target's position.
					String fragment = source.dumpFragment();
					source.remove();
					insertNode(sourceEntity, target, fragment);
				}
				break;
			case Entity_Property_Add:
			case Entity_Property_Delete:
			case Entity_Property_Value:
			case InnerNode_Property_Add:
			case InnerNode_Property_Delete:
			case InnerNode_Property_Value:
				if (own && source != null && target != null) {
					copyProperty(source, target, modifyItem.attributeValue("propertyName"));
				}
				break;
			// Other types, such as Entity_Promote, change nothing and skip the commit.
			default:
				return;
			}
			// This commit also runs when ownership blocked the change above.
			sourceEntity.applyModifier();
		} catch (VTDException | IOException e) {
			throw new RuntimeException(String.format("修正%s【%s】错误：%s", entityType, entityId,
					modifyItem.attributeValue("description")), e);
		}
	}

	/**
	 * 把目标节点合入源节点：结构(子节点及其顺序)取目标的；源码部署层创建的子节点(客户自建)按其前一个兄弟节点的位置保留，
	 * 源码部署层修改过的子节点保留其Attribute和Property；源节点自身的Attribute和Property不变。
	 */
	@SuppressWarnings("unchecked")
	protected void applyMergeNodeModify(GOTNode source, GOTNode target) throws VTDException, IOException {
		// Both nodes are copied into detached dom4j trees; merged starts as the target's structure
		// and the live source is not touched until the end.
		Element merged = parse(target.dumpFragment());
		Element own = parse(source.dumpFragment());
		GOTEntity entity = source.getEntity();
		// Descendants come in document order, so a copied customer parent is already in merged
		// when its own children look it up by id.
		for (Object object : own.selectNodes(".//*[@id]")) {
			Element node = (Element) object;
			String id = node.attributeValue("id");
			Element same = byId(merged, id);
			if (same == null) {
				// A customer node whose parent no longer exists in merged is dropped together with
				// its subtree.
				Element parent = node.getParent() == own ? merged : byId(merged, node.getParent().attributeValue("id"));
				if (parent == null || !sourceGOT.isSourceDeployment(node.attributeValue("createdLayer"), entity, id)) {
					continue;
				}
				// Only the head is copied, meaning attributes and Properties; child nodes with ids
				// come through later iterations.
				Element copy = DocumentHelper.createElement(node.getName());
				copyHead(node, copy);
				Element previous = previousSibling(node, merged);
				List<Element> children = parent.elements();
				// For example, if the customer node follows sibling S and S is in merged under the
				// same parent, the copy goes right after S. Otherwise it goes to index 1 when the
				// parent has Properties, or to index 0.
				children.add(previous != null && previous.getParent() == parent ? children.indexOf(previous) + 1
						: parent.element("Properties") != null ? 1 : 0, copy);
			} else if (!StringUtils.equals(node.attributeValue("modifiedLayer"), same.attributeValue("modifiedLayer"))
					&& sourceGOT.isSourceDeployment(node.attributeValue("modifiedLayer"), entity, id)) {
				// A child the customer modified keeps the target's children but takes the source's
				// attributes and Properties wholesale.
				for (Object attribute : new ArrayList<>(same.attributes())) {
					same.remove((Attribute) attribute);
				}
				if (same.element("Properties") != null) {
					same.remove(same.element("Properties"));
				}
				copyHead(node, same);
			}
		}
		StringBuilder children = new StringBuilder();
		List<Element> mergedChildren = merged.elements();
		for (Element child : mergedChildren) {
			// The source node's own Properties stay untouched, so only the child nodes are
			// rewritten.
			if (!"Properties".equals(child.getName())) {
				children.append(child.asXML());
			}
		}
		// All existing children are removed before the merged ones are inserted after the head.
		for (GOTNode child : source.getChildNodeBFS(false)) {
			child.remove();
		}
		source.insertAfterHead(children.toString());
		entity.applyModifier();
	}

	/**
	 * 引用该实体的属性：各类型实体中refentityid为其id的Property。
	 */
	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException {
		Map<EntityType, String> xpaths = new EnumMap<>(EntityType.class);
		for (EntityType entityType : EntityType.values()) {
			// The same id query is used for every entity type; the id is inserted unescaped into
			// the quoted XPath.
			xpaths.put(entityType, String.format(".//Property[@%s='%s']", GOTProperty.ATTRIBUTE_REFENTITYID,
					gotEntity.getId()));
		}
		return sourceGOT.getRefPropertys(xpaths);
	}

	/**
	 * 引用该内部节点的其他实体的属性：refentityid为实体id、refinnerid为节点id的Property。
	 */
	protected List<GOTProperty> getRefInnerPropertys(String nodeType, String entityId, String nodeId)
			throws VTDException {
		Map<EntityType, String> xpaths = new EnumMap<>(EntityType.class);
		for (EntityType entityType : EntityType.values()) {
			xpaths.put(entityType, String.format(".//Property[@%s='%s' and @%s='%s']", GOTProperty.ATTRIBUTE_REFENTITYID,
					entityId, GOTProperty.ATTRIBUTE_REFINNERID, nodeId));
		}
		return sourceGOT.getRefPropertys(xpaths);
	}

	/**
	 * 改名：引用它的属性(实体内以innerid引用的也在内)的值由旧名改为新名，以旧名加"."开头的(如组件字段)替换其开头；
	 * 源码部署层中的实体随之改名。
	 */
	private void renameNode(GOTEntity sourceEntity, GOTNode source, GOTNode target, boolean own)
			throws VTDException, IOException {
		String oldName = source.getName();
		String newName = target.getName();
		boolean entity = source.isEntityNode();
		String nodeId = source.getId();
		List<GOTProperty> refPropertys = new ArrayList<>();
		if (entity) {
			refPropertys.addAll(getRefEntityPropertys(sourceEntity));
		} else {
			refPropertys.addAll(getRefInnerPropertys(source.getNodeType(), sourceEntity.getId(), nodeId));
			// Inner nodes are also referenced inside their own entity by innerid, so those
			// properties are renamed too.
			refPropertys.addAll(sourceEntity
					.selectPropertys(String.format(".//Property[@%s='%s']", GOTProperty.ATTRIBUTE_INNERID, nodeId)));
		}
		Set<GOTEntity> refEntitys = new HashSet<>();
		for (GOTProperty refProperty : refPropertys) {
			String value = refProperty.getValue();
			// With oldName Order, "Order.Amount" becomes "NewName.Amount", while "OrderLine" is
			// left alone because it needs the dot.
			if (value != null && (value.equals(oldName) || value.startsWith(oldName + "."))) {
				refProperty.setValue(newName + value.substring(oldName.length()));
				// Collecting the entities in a set commits each changed entity once.
				refEntitys.add(refProperty.getGOTNode().getEntity());
			}
		}
		refEntitys.forEach(GOTEntity::applyModifier);
		if (own) {
			(entity ? sourceEntity : sourceEntity.getChildNode(nodeId)).setName(newName);
			sourceEntity.applyModifier();
		}
	}

	/**
	 * 在源实体中插入节点：放在目标节点前一个兄弟在源中对应节点之后，没有时放在父节点的开头(Properties之后)。
	 */
	private void insertNode(GOTEntity sourceEntity, GOTNode target, String fragment) throws VTDException, IOException {
		// The target's previous sibling is mapped into the source by id; a sibling without an id
		// gives no anchor.
		GOTNode previous = target.getPrevSiblingNode();
		GOTNode sourcePrevious = previous == null || StringUtils.isBlank(previous.getId()) ? null
				: sourceEntity.getChildNode(previous.getId());
		if (sourcePrevious != null) {
			sourcePrevious.insertAfterElement(fragment);
			return;
		}
		GOTNode parent = target.getParent();
		// The parent is resolved the same way as a node: the entity itself, by id, or by XPath.
		GOTNode sourceParent = parent.isEntityNode() ? sourceEntity
				: StringUtils.isNotBlank(parent.getId()) ? sourceEntity.getChildNode(parent.getId())
						: sourceEntity.selectSingleNode(parent.getEntityXPath());
		if (sourceParent == null) {
			throw new RuntimeException(String.format("未找到节点【%s】的上级节点", target.getName()));
		}
		sourceParent.insertAfterHead(fragment);
	}

	/**
	 * 把目标节点的Property(或以@开头的Attribute)复制到源节点，目标没有时删除。
	 */
	private static void copyProperty(GOTNode source, GOTNode target, String propertyName)
			throws VTDException, IOException {
		if (propertyName.startsWith("@")) {
			// The target value may be null when the upgrade removed the attribute.
			source.setAttributeValue(propertyName.substring(1), target.getAttributeValue(propertyName.substring(1)));
			return;
		}
		GOTProperty sourceProperty = source.getProperty(propertyName);
		GOTProperty targetProperty = target.getProperty(propertyName);
		if (targetProperty == null) {
			source.removeProperty(propertyName);
		} else if (sourceProperty == null) {
			// A node with no Properties container gets one created around the copied property.
			if (source.selectSingleNode("Properties") == null) {
				source.insertAfterHead("<Properties>" + targetProperty.dumpFragment() + "</Properties>");
			} else {
				source.addPropertyinHead(targetProperty.dumpFragment());
			}
		} else {
			// The replacement is done by adding the target's copy and then removing by name, not
			// by editing in place.
			source.addProperty(sourceProperty, targetProperty.dumpFragment());
			source.removeProperty(propertyName);
		}
	}

	private static GOTNode findNode(GOTEntity entity, String nodeType, String innerId) throws VTDException {
		// innerId wins. Without one, an item is either the entity or the first descendant of that
		// type.
		if (StringUtils.isNotBlank(innerId)) {
			return entity.getChildNode(innerId);
		}
		if (entity.getNodeType().equals(nodeType)) {
			return entity;
		}
		return entity.selectSingleNode(".//" + nodeType);
	}

	private static Element parse(String xml) throws IOException {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new IOException("节点XML解析错误", e);
		}
	}

	private static Element byId(Element root, String id) {
		// Blank ids never match, so nodes without an id are never paired.
		return StringUtils.isBlank(id) ? null : (Element) root.selectSingleNode(String.format(".//*[@id='%s']", id));
	}

	/** 节点前面最近的、在合并结果中存在的兄弟节点 */
	@SuppressWarnings("unchecked")
	private static Element previousSibling(Element node, Element merged) {
		List<Element> siblings = node.getParent().elements();
		// Walks backward past siblings that are missing from merged or have no id, so the result
		// may lie under a different parent.
		for (int i = siblings.indexOf(node) - 1; i >= 0; i--) {
			Element previous = byId(merged, siblings.get(i).attributeValue("id"));
			if (previous != null) {
				return previous;
			}
		}
		return null;
	}

	/** 复制节点的Attribute和Properties(放在最前) */
	@SuppressWarnings("unchecked")
	private static void copyHead(Element from, Element to) {
		for (Object attribute : from.attributes()) {
			to.addAttribute(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
		}
		if (from.element("Properties") != null) {
			// The Properties copy goes first, ahead of any existing children; the attributes
			// copied above overwrite ones with the same name.
			to.elements().add(0, from.element("Properties").createCopy());
		}
	}
}
