/*
 * Holds the loaded model. For each entity type it keeps each entity's parsed GOTEntity and its
 * dom4j element, both keyed by id and added and removed together. It also keeps an index from each
 * referenced entity id to the properties that point at it. initialize rebuilds everything from
 * GOTLocator, then collects errors and sets safe mode; addEntity, updateEntity and removeEntity
 * keep the maps and the index in step afterwards. Writers are synchronized, while readers use the
 * concurrent maps without locking.
 */
package dravedor.designer.got;

import dravedor.designer.reference.GotReferenceUniformityHelp;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.designer.core.got.validate.EntityValidateService;
import dravedor.gdt.designer.core.got.validate.EntityValidateService.MergeMatching;
import dravedor.gdt.designer.core.got.validate.ValidateResult;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ximpleware.NavException;

/**
 * 元数据：层链中各实体的最上层版本（GOTLocator），及引用索引（被引用实体id -> RefEntity）。
 * 有引用错误（GotReferenceUniformityHelp的检查）时为安全模式，错误在getErrors()的"refErrors"下（RefErrorItemVO列表）；
 * 重复节点（实体内id相同的内部节点）同样进入安全模式，在"duplicates"下（实体id -> {内部id -> 说明}）；
 * 按节点Schema校验的错误在"misMatchSchemas"下（实体类型 -> {name, message}列表）。
 */
public class GOTManagerImpl implements GOTManager {

	private static Logger log = Logger.getLogger(GOTManagerImpl.class);

	/**
	 * Parsed node trees, which feed the reference index and the schema checks.
	 */
	private final Map<EntityType, Map<String, GOTEntity>> entityNodes = new ConcurrentHashMap<>();
	/**
	 * The same entities as dom4j elements, used by getEntity, getEntitys and duplicates().
	 */
	private final Map<EntityType, Map<String, Element>> entitys = new ConcurrentHashMap<>();
	/**
	 * Keyed by the referenced entity's id. An entry is created on first reference and stays,
	 * possibly empty, after the referring entities are removed.
	 */
	private final Map<String, RefEntity> refEntities = new ConcurrentHashMap<>();
	private final Map<String, Object> errors = new ConcurrentHashMap<>();
	/**
	 * Volatile, so hasSafeMode sees the value written under the lock without taking it.
	 */
	private volatile boolean safeMode;

	public GOTManagerImpl() {
		// Per-type maps are created once here and later only cleared, so get(type) never returns
		// null for a valid type.
		for (EntityType type : EntityType.values()) {
			entityNodes.put(type, new ConcurrentHashMap<>());
			entitys.put(type, new ConcurrentHashMap<>());
		}
	}

	@Override
	public synchronized void initialize() {
		// destroy runs first so a repeated initialize starts from empty maps, errors and safe
		// mode.
		destroy();
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		for (EntityType type : EntityType.values()) {
			for (String xml : locator.getEntityDocumentMap(type).values()) {
				// Each XML goes through addEntity, which also fills the reference index the checks
				// below read.
				addEntity(xml);
			}
		}
		List<RefErrorItemVO> refErrors = GotReferenceUniformityHelp.getInstance().referenceErrors();
		if (!refErrors.isEmpty()) {
			errors.put("refErrors", refErrors);
		}
		Map<String, Object> duplicates = duplicates();
		if (!duplicates.isEmpty()) {
			errors.put("duplicates", duplicates);
		}
		// Set before the schema check, so only reference errors and duplicate ids switch on safe
		// mode.
		safeMode = !errors.isEmpty();
		// 节点Schema错误（只列在错误列表中，不进入安全模式）：实体按节点Schema（resolver）校验的结果，按实体类型 -> {name, message}
		Map<EntityType, List<Map<String, String>>> misMatchSchemas = new HashMap<>();
		for (EntityType type : EntityType.values()) {
			for (GOTEntity node : entityNodes.get(type).values()) {
				ValidateResult result = new EntityValidateService(node, MergeMatching.Validate).validateResolver();
				for (String message : result.getResults()) {
					// Groups each message under its entity type; Map.of builds an immutable
					// name/message pair.
					misMatchSchemas.computeIfAbsent(type, t -> new ArrayList<>())
							.add(Map.of("name", result.getEntityName(), "message", message));
				}
			}
		}
		if (!misMatchSchemas.isEmpty()) {
			errors.put("misMatchSchemas", misMatchSchemas);
		}
		// getEntitys() merges ids across types, so the count is of distinct ids.
		log.info(String.format("元数据加载完成：%d个实体，%d个引用错误，%d个实体类型有节点Schema错误", getEntitys().size(),
				refErrors.size(), misMatchSchemas.size()));
	}

	// 重复节点：实体内id相同的内部节点，实体id -> {内部id -> 这些节点}
	@SuppressWarnings("unchecked")
	private Map<String, Object> duplicates() {
		Map<String, Object> duplicates = new HashMap<>();
		for (Map<String, Element> elements : entitys.values()) {
			for (Element entity : elements.values()) {
				Map<String, List<String>> nodes = new LinkedHashMap<>();
				for (Element node : (List<Element>) entity.selectNodes(".//*[@id]")) {
					nodes.computeIfAbsent(node.attributeValue("id"), id -> new ArrayList<>())
							.add(node.getName() + " " + node.attributeValue("name"));
				}
				Map<String, String> same = new LinkedHashMap<>();
				nodes.forEach((id, names) -> {
					if (names.size() > 1) {
						same.put(id, "id重复：" + String.join("、", names));
					}
				});
				if (!same.isEmpty()) {
					// Keyed by the entity's id; entities with no repeated ids are left out.
					duplicates.put(entity.attributeValue("id"), same);
				}
			}
		}
		return duplicates;
	}

	@Override
	public synchronized void destroy() {
		// Clears the inner maps but keeps the per-type keys the constructor created.
		entityNodes.values().forEach(Map::clear);
		entitys.values().forEach(Map::clear);
		refEntities.clear();
		errors.clear();
		safeMode = false;
	}

	@Override
	public GOTEntity getEntityNode(String id) {
		// Searches every type. If the same id were stored under two types, the result would depend
		// on map iteration order.
		for (Map<String, GOTEntity> nodes : entityNodes.values()) {
			GOTEntity node = nodes.get(id);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	@Override
	public GOTEntity getEntityNodeByName(EntityType entityType, String entityName) {
		// entityName must not be null. The first match, in unspecified order, is returned.
		return entityNodes.get(entityType).values().stream().filter(n -> entityName.equals(n.getName())).findFirst()
				.orElse(null);
	}

	@Override
	public List<GOTEntity> getEntityNodes(EntityType entityType) {
		// Returns a copy, so callers can change it without touching the model.
		return new ArrayList<>(entityNodes.get(entityType).values());
	}

	/**
	 * @param xml 实体XML
	 */
	@Override
	public synchronized GOTEntity addEntity(String xml) {
		Element element;
		try {
			// The XML is parsed twice: here by dom4j for entitys, and below by GOTEntity.parse for
			// entityNodes. A dom4j parse error becomes ERPException before any map changes.
			element = DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException("实体XML解析错误", e);
		}
		// The root element name selects the type, and valueOf throws for an unknown name.
		EntityType type = EntityType.valueOf(element.getName());
		GOTEntity node = GOTEntity.parse(xml);
		// To replace an entity, use updateEntity. Calling addEntity on an existing id overwrites
		// both maps, but index then adds the new references on top of the old ones.
		entityNodes.get(type).put(node.getId(), node);
		entitys.get(type).put(node.getId(), element);
		index(node, true);
		return node;
	}

	/**
	 * @param xml 实体的新XML
	 */
	@Override
	public synchronized GOTEntity updateEntity(String entityId, String xml) {
		// Removing first unindexes the old version's references, so the index holds only the new
		// ones.
		removeEntity(entityId);
		return addEntity(xml);
	}

	@Override
	public synchronized void removeEntity(String entityId) {
		for (EntityType type : EntityType.values()) {
			// Every type is checked. For the type that holds the id, the element is dropped and
			// the old node's references are unindexed.
			GOTEntity node = entityNodes.get(type).remove(entityId);
			if (node != null) {
				entitys.get(type).remove(entityId);
				index(node, false);
			}
		}
	}

	// 登记或撤销实体中引用其它实体（refentityid）的属性；有refinnerid时记在RefInner下
	private void index(GOTEntity node, boolean add) {
		// Example: a property with refentityid E and no refinnerid goes into E's entity-level
		// list. With refinnerid n it goes into E's RefInner n, which is created on first use, even
		// during removal.
		for (GOTProperty property : node.selectPropertys("//Property[@refentityid]")) {
			RefEntity refEntity = refEntities.computeIfAbsent(property.getRefEntityId(), RefEntity::new);
			String refInnerId = property.getRefInnerId();
			if (refInnerId == null) {
				if (add) {
					refEntity.addRefElement(property);
				} else {
					refEntity.removeRefElement(property);
				}
			} else {
				RefInner refInner = refEntity.getRefInner(refInnerId);
				if (refInner == null) {
					refInner = new RefInner(refEntity, refInnerId);
					refEntity.putRefInner(refInnerId, refInner);
				}
				if (add) {
					refInner.addRefElement(property);
				} else {
					refInner.removeRefElement(property);
				}
			}
		}
	}

	@Override
	public RefEntity getRefEntity(String entityId) {
		return refEntities.get(entityId);
	}

	@Override
	public Collection<RefEntity> getRefEntities() {
		return refEntities.values();
	}

	@Override
	public boolean ifRefExists(String entityId) {
		RefEntity refEntity = refEntities.get(entityId);
		// A RefEntity left empty after removals counts as having no reference. Any non-empty
		// entity-level or inner list counts as a reference.
		return refEntity != null && (!refEntity.getRefEntityPropertyList().isEmpty() || refEntity.getRefInners()
				.values().stream().anyMatch(refInner -> !refInner.getRefInnerPropertyList().isEmpty()));
	}

	/**
	 * <RefEntitys><RefEntity id name><Ref entityId entityName node property/>...<RefInner id><Ref .../></RefInner></RefEntity></RefEntitys>
	 */
	@Override
	public Document printRefEntitys() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("RefEntitys");
		for (RefEntity refEntity : refEntities.values()) {
			// name is null when the referenced entity is not loaded.
			GOTEntity entity = getEntityNode(refEntity.getEntityId());
			Element refEntityElement = root.addElement("RefEntity").addAttribute("id", refEntity.getEntityId())
					.addAttribute("name", entity == null ? null : entity.getName());
			printRefs(refEntityElement, refEntity.getRefEntityPropertyList());
			for (RefInner refInner : refEntity.getRefInners().values()) {
				printRefs(refEntityElement.addElement("RefInner").addAttribute("id", refInner.getRefInnerId()),
						refInner.getRefInnerPropertyList());
			}
		}
		return document;
	}

	private void printRefs(Element parent, List<GOTProperty> propertys) {
		try {
			for (GOTProperty property : propertys) {
				// Each property's owning node and entity supply the Ref attributes. A NavException
				// while reading them aborts the whole printout as ERPException.
				GOTNode node = property.getGOTNode();
				parent.addElement("Ref").addAttribute("entityId", node.getEntity().getId())
						.addAttribute("entityName", node.getEntity().getName()).addAttribute("node", node.getName())
						.addAttribute("property", property.getName());
			}
		} catch (NavException e) {
			throw new ERPException("读取引用属性错误", e);
		}
	}

	/**
	 * 引用的内部节点已不存在时，撤销其RefInner
	 */
	@Override
	public void removeNotExistInner(Element refElement) {
		String refEntityId = refElement.attributeValue("refentityid");
		String refInnerId = refElement.attributeValue("refinnerid");
		// Does nothing when either attribute is missing or no RefEntity exists. Otherwise the
		// RefInner is dropped if the target entity is gone or has no child node with that id.
		RefEntity refEntity = refEntityId == null ? null : refEntities.get(refEntityId);
		if (refEntity != null && refInnerId != null) {
			GOTEntity entity = getEntityNode(refEntityId);
			if (entity == null || entity.getChildNode(refInnerId) == null) {
				refEntity.removeRefInner(refInnerId);
			}
		}
	}

	@Override
	public boolean hasSafeMode() {
		return safeMode;
	}

	@Override
	public Map<String, Object> getErrors() {
		// Returns the live map, which destroy clears and initialize refills.
		return errors;
	}

	@Override
	public Element getEntity(String entityId) {
		// Returns the first match across types, the same way getEntityNode does.
		for (Map<String, Element> elements : entitys.values()) {
			Element element = elements.get(entityId);
			if (element != null) {
				return element;
			}
		}
		return null;
	}

	@Override
	public Element getEntityByName(EntityType entityType, String entityName) {
		return entitys.get(entityType).values().stream().filter(e -> entityName.equals(e.attributeValue("name")))
				.findFirst().orElse(null);
	}

	@Override
	public Map<String, Element> getEntitys(EntityType entityType) {
		// A read-only view that still reflects later changes to the model.
		return Collections.unmodifiableMap(entitys.get(entityType));
	}

	@Override
	public Map<String, Element> getEntitys() {
		// A merged copy. An id present under two types keeps the element from whichever type is
		// copied last.
		Map<String, Element> all = new HashMap<>();
		entitys.values().forEach(all::putAll);
		return all;
	}
}
