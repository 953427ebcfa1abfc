/*
 * Compares three GOT models one entity type at a time and passes the differences to the progress
 * monitor as dom4j "Item" elements, grouped per entity. analysis first runs a forward pass over
 * the upgrade model's entities, which reports added and changed entities. It then runs a backward
 * pass over the current model's entities, which reports deleted ones. Subclasses name the entity
 * type and can add inner-node items through the two hook methods, building them with
 * analysisInnerNode and analysisReverseInnerNode. Every difference is graded by level: Must when
 * only the upgrade changed it, Cannot when both sides changed it, and no item when only the
 * current layer changed it.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体结构分析基类：比较源(当前模型)、目标(升级包的模型)和原始目标(当前各包的模型)三个GOT模型，报告分析项。
 * 源与目标不同之处按三方比较定级：源与原始目标相同(当前层未改)为必须处理；目标与原始目标相同(只有当前层改了)不报告；
 * 双方都改了为不允许处理。每个实体的分析项放在以实体类型命名、带id的元素下报告。
 */
public abstract class BaseAnalysis implements Analysis {

	/** 不作为节点属性比较的Attribute */
	private static final Set<String> IGNORE_ATTRIBUTES = Set.of("id", "name", "createdLayer", "modifiedLayer",
			"nextInnerId");

	protected GOTModel sourceGOT;

	protected GOTModel targetGOT;

	/**
	 * The base of the three-way comparison; a null lookup here means the entity or node did not
	 * exist before either side changed it.
	 */
	protected GOTModel originalTargetGOT;

	public BaseAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		this.sourceGOT = sourceGOT;
		this.targetGOT = targetGOT;
		this.originalTargetGOT = originalTargetGOT;
	}

	@Override
	public void analysis(ProgressMonitor monitor) {
		EntityType entityType = getSupportEntityType();
		// An entity that exists in both models can be reported by both passes, which gives two
		// result elements with the same id.
		forwardAnalysis(new ArrayList<>(targetGOT.getEntitys(entityType).values()), monitor);
		backwardAnalysis(new ArrayList<>(sourceGOT.getEntitys(entityType).values()), monitor);
	}

	/**
	 * 正向分析升级模型的实体：新增的实体，实体自身及其内部节点(analysisEntityInnerModify)的差异。
	 */
	protected void forwardAnalysis(List<GOTEntity> entitys, ProgressMonitor monitor) {
		for (GOTEntity target : entitys) {
			// Each pass charges one unit of work per entity, so the total work is the entity count
			// of both models.
			monitor.worked(1, String.format("正在分析%s【%s】", target.getNodeType(), target.getName()));
			GOTEntity source = sourceGOT.getEntityById(target.getEntityType(), target.getId());
			List<Element> items = new ArrayList<>();
			try {
				if (source == null) {
					// A missing source with an existing original means the current layer deleted
					// the entity, so nothing is reported.
					if (originalTargetGOT.getEntityById(target.getEntityType(), target.getId()) == null) {
						items.add(createModifyItem(ModifyType.Entity_Add, ModifyLevel.Must, target.getNodeType(), null,
								null, String.format("升级层新增实体【%s】", target.getName()), null, null));
					}
				} else {
					// The original may be null here, and then every difference is graded Must.
					items.addAll(compareNode(source, target, originalTargetGOT.getEntityById(target.getEntityType(),
							target.getId())));
					items.addAll(analysisEntityInnerModify(source, target));
					// The promotion notice is inserted first, and only when there is something
					// else to report, the two modifiedLayer values differ and the source's layer
					// is a source deployment.
					if (!items.isEmpty() && !source.getModifiedLayer().equals(target.getModifiedLayer())
							&& sourceGOT.isSourceDeployment(source.getModifiedLayer(), source, null)) {
						items.add(0, createModifyItem(ModifyType.Entity_Promote, ModifyLevel.Notify, target.getNodeType(),
								null, null, String.format("实体【%s】已提升至【%s】层，升级内容将合入该层", source.getName(),
										source.getModifiedLayer()), null, null));
					}
				}
			} catch (VTDException e) {
				// A parse failure stops the whole analysis rather than skipping the entity.
				throw new RuntimeException(String.format("分析%s【%s】错误", target.getNodeType(), target.getId()), e);
			}
			report(target, items, monitor);
		}
	}

	/**
	 * 反向分析当前模型的实体：升级包删除的实体和内部节点(analysisEntityInnerDelete)。当前层自建的实体不在升级范围内。
	 */
	protected void backwardAnalysis(List<GOTEntity> entitys, ProgressMonitor monitor) {
		for (GOTEntity source : entitys) {
			monitor.worked(1, String.format("正在分析%s【%s】", source.getNodeType(), source.getName()));
			GOTEntity target = targetGOT.getEntityById(source.getEntityType(), source.getId());
			List<Element> items = new ArrayList<>();
			try {
				if (target != null) {
					items.addAll(analysisEntityInnerDelete(source, target));
				} else if (originalTargetGOT.getEntityById(source.getEntityType(), source.getId()) != null) {
					// 当前层提升过的实体仍然保留
					boolean promoted = sourceGOT.isSourceDeployment(source.getModifiedLayer(), source, null);
					// When not promoted, the format has one placeholder and the extra layer
					// argument is ignored.
					items.add(createModifyItem(ModifyType.Entity_Delete, promoted ? ModifyLevel.Notify : ModifyLevel.Must,
							source.getNodeType(), null, null, String.format(promoted ? "升级层删除实体【%s】，保留%s层的实体"
									: "升级层删除实体【%s】", source.getName(), source.getModifiedLayer()), null, null));
				}
			} catch (VTDException e) {
				throw new RuntimeException(String.format("分析%s【%s】错误", source.getNodeType(), source.getId()), e);
			}
			report(source, items, monitor);
		}
	}

	protected abstract EntityType getSupportEntityType();

	/**
	 * 升级模型的一个内部节点：当前模型没有它时为新增节点(当前层删除了的除外)，否则比较名称、Attribute和Property。
	 */
	protected List<Element> analysisInnerNode(GOTNode target) throws VTDException {
		// Both lookups go through findNode, so a node whose id is reused with a different node
		// type counts as absent.
		GOTNode source = findNode(sourceGOT, target);
		GOTNode original = findNode(originalTargetGOT, target);
		if (source == null) {
			if (original != null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Must,
					target.getNodeType(), target.getId(), null,
					String.format("新增%s节点【%s】", target.getNodeType(), target.getName()), null, null));
		}
		// compareNode receives a null original when the node is new to both the upgrade and the
		// current layer, so every difference is graded Must.
		return compareNode(source, target, original);
	}

	/**
	 * 当前模型的一个内部节点：升级模型没有、原始目标有时为升级层删除的节点，当前层改过它则不允许处理。
	 */
	protected List<Element> analysisReverseInnerNode(GOTNode source) throws VTDException {
		if (findNode(targetGOT, source) != null) {
			return Collections.emptyList();
		}
		// No original means the current layer created the node, so its absence from the upgrade is
		// not a deletion.
		GOTNode original = findNode(originalTargetGOT, source);
		if (original == null) {
			return Collections.emptyList();
		}
		try {
			// Any difference anywhere in the node's content, including its children, makes the
			// deletion Cannot.
			boolean changed = !source.getNodeContent().equals(original.getNodeContent());
			return Collections.singletonList(createModifyItem(ModifyType.InnerNode_Delete,
					changed ? ModifyLevel.Cannot : ModifyLevel.Must, source.getNodeType(), source.getId(), null,
					String.format(changed ? "升级层删除%s节点【%s】，当前层已修改该节点" : "升级层删除%s节点【%s】",
							source.getNodeType(), source.getName()),
					null, null));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Null arguments leave the attribute off, because dom4j's addAttribute removes an attribute
	 * given a null value. BaseModify reads modifyLevel, modifyType, nodeType, innerId,
	 * propertyName and description back from these attributes.
	 */
	protected Element createModifyItem(ModifyType modifyType, ModifyLevel modifyLevel, String nodeType, String innerId,
			String propertyName, String description, String sourceValue, String targetValue) {
		Element item = DocumentHelper.createElement("Item");
		item.addAttribute("modifyType", modifyType.name());
		item.addAttribute("modifyLevel", modifyLevel.name());
		item.addAttribute("nodeType", nodeType);
		item.addAttribute("innerId", innerId);
		item.addAttribute("propertyName", propertyName);
		item.addAttribute("description", description);
		item.addAttribute("sourceValue", sourceValue);
		item.addAttribute("targetValue", targetValue);
		return item;
	}

	/**
	 * The forward hook runs only for entities present in both models; the default returns no
	 * items.
	 */
	protected List<Element> analysisEntityInnerModify(GOTEntity source, GOTEntity target) throws VTDException {
		return new ArrayList<>();
	}

	/**
	 * The backward hook runs only when the upgrade still has the entity.
	 */
	protected List<Element> analysisEntityInnerDelete(GOTEntity source, GOTEntity target) throws VTDException {
		return new ArrayList<>();
	}

	/**
	 * 另一个模型中同一实体的同一节点：有id的按id找，没有id的按实体内的xpath找。
	 */
	private static GOTNode findNode(GOTModel model, GOTNode node) throws VTDException {
		// The owning entity is looked up by type and id, so a node is found only inside the same
		// entity of the other model.
		GOTEntity entity = model.getEntityById(node.getEntity().getEntityType(), node.getEntity().getId());
		if (entity == null || node.isEntityNode()) {
			return entity;
		}
		if (StringUtils.isBlank(node.getId())) {
			return entity.selectSingleNode(node.getEntityXPath());
		}
		GOTNode found = entity.getChildNode(node.getId());
		// A node with the same id but a different node type is treated as missing.
		return found != null && found.getNodeType().equals(node.getNodeType()) ? found : null;
	}

	/**
	 * 比较同一节点的名称、Attribute和Property，三方定级。
	 */
	private List<Element> compareNode(GOTNode source, GOTNode target, GOTNode original) throws VTDException {
		List<Element> items = new ArrayList<>();
		boolean entity = target.isEntityNode();
		String nodeType = target.getNodeType();
		// Entity-level items carry no innerId, which tells BaseModify.findNode to resolve them to
		// the entity itself.
		String innerId = entity ? null : target.getId();
		// The label uses the current name even in the rename description, for example Field【Old】
		// renamed to【New】.
		String node = String.format("%s【%s】", nodeType, source.getName());
		ModifyLevel level = level(source.getName(), target.getName(), original == null ? null : original.getName(),
				original != null);
		if (level != null) {
			items.add(createModifyItem(entity ? ModifyType.Entity_Rename : ModifyType.InnerNode_Rename, level, nodeType,
					innerId, null, describe(level, String.format("%s重命名为【%s】", node, target.getName())),
					source.getName(), target.getName()));
		}

		Map<String, String> sourceAttributes = attributes(source);
		Map<String, String> targetAttributes = attributes(target);
		Map<String, String> originalAttributes = attributes(original);
		// Target names come first, then names found only in the source; a name missing on one side
		// compares as null.
		Set<String> names = new LinkedHashSet<>(targetAttributes.keySet());
		names.addAll(sourceAttributes.keySet());
		for (String name : names) {
			String sourceValue = sourceAttributes.get(name);
			String targetValue = targetAttributes.get(name);
			level = level(sourceValue, targetValue, originalAttributes.get(name), original != null);
			if (level != null) {
				// The "@" prefix marks the item as an attribute, and copyProperty in BaseModify
				// uses it to tell attributes from properties.
				items.add(createModifyItem(
						entity ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value, level, nodeType,
						innerId, "@" + name,
						describe(level, String.format("%s的%s由【%s】改为【%s】", node, name, sourceValue, targetValue)),
						sourceValue, targetValue));
			}
		}

		Map<String, GOTProperty> sourcePropertys = propertys(source);
		Map<String, GOTProperty> targetPropertys = propertys(target);
		Map<String, GOTProperty> originalPropertys = propertys(original);
		names = new LinkedHashSet<>(targetPropertys.keySet());
		names.addAll(sourcePropertys.keySet());
		for (String name : names) {
			GOTProperty sourceProperty = sourcePropertys.get(name);
			GOTProperty targetProperty = targetPropertys.get(name);
			// Properties are compared by their full key, so a change to the reference alone is
			// also reported.
			level = level(key(sourceProperty), key(targetProperty), key(originalPropertys.get(name)), original != null);
			if (level == null) {
				continue;
			}
			String sourceValue = sourceProperty == null ? null : sourceProperty.getValue();
			String targetValue = targetProperty == null ? null : targetProperty.getValue();
			ModifyType modifyType;
			String description;
			// A property the current layer added itself is not reported. Its original key is null,
			// so target equals original and level returns null.
			if (targetProperty == null) {
				modifyType = entity ? ModifyType.Entity_Property_Delete : ModifyType.InnerNode_Property_Delete;
				description = String.format("%s删除属性【%s】", node, name);
			} else if (sourceProperty == null) {
				modifyType = entity ? ModifyType.Entity_Property_Add : ModifyType.InnerNode_Property_Add;
				description = String.format("%s新增属性【%s】：%s", node, name, targetValue);
			} else {
				modifyType = entity ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value;
				description = String.format("%s属性【%s】由【%s】改为【%s】", node, name, sourceValue, targetValue);
			}
			items.add(createModifyItem(modifyType, level, nodeType, innerId, name, describe(level, description),
					sourceValue, targetValue));
		}
		return items;
	}

	/**
	 * 三方定级：无差异或只有当前层改了返回null。
	 */
	private static ModifyLevel level(String source, String target, String original, boolean hasOriginal) {
		if (Objects.equals(source, target)) {
			return null;
		}
		if (!hasOriginal || Objects.equals(source, original)) {
			return ModifyLevel.Must;
		}
		return Objects.equals(target, original) ? null : ModifyLevel.Cannot;
	}

	private static String describe(ModifyLevel level, String description) {
		return level == ModifyLevel.Cannot ? description + "，当前层也已修改" : description;
	}

	/**
	 * A null node gives an empty map. The ignored identity and bookkeeping attributes never
	 * produce items.
	 */
	private static Map<String, String> attributes(GOTNode node) throws VTDException {
		Map<String, String> attributes = new LinkedHashMap<>();
		if (node != null) {
			attributes.putAll(node.getAttributes());
			attributes.keySet().removeAll(IGNORE_ATTRIBUTES);
		}
		return attributes;
	}

	private static Map<String, GOTProperty> propertys(GOTNode node) throws VTDException {
		Map<String, GOTProperty> propertys = new LinkedHashMap<>();
		if (node != null) {
			// A repeated property name keeps only the last property with that name.
			for (GOTProperty property : node.getPropertys()) {
				propertys.put(property.getName(), property);
			}
		}
		return propertys;
	}

	/** Property的值与引用，作为比较的依据 */
	private static String key(GOTProperty property) throws VTDException {
		if (property == null) {
			return null;
		}
		// Joins value, innerId, refEntityId and refInnerId with "|", so a null field becomes
		// "null"; for example value x with only a refEntityId E gives "x|null|E|null".
		return String.join("|", String.valueOf(property.getValue()), String.valueOf(property.getInnerId()),
				String.valueOf(property.getRefEntityId()), String.valueOf(property.getRefInnerId()));
	}

	private static void report(GOTEntity entity, List<Element> items, ProgressMonitor monitor) {
		if (items.isEmpty()) {
			return;
		}
		// The element is named after the entity's node type and carries its id; BaseModify.modify
		// reads this id back to find the entity.
		Element result = DocumentHelper.createElement(entity.getNodeType());
		result.addAttribute("id", entity.getId());
		items.forEach(result::add);
		monitor.reportResult(result);
	}
}
