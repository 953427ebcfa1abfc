/*
 * Checks references from the target side: for each RefEntity tracked by GOTManager it parses the
 * referenced entity element and each referenced inner node, then parses the node owning every
 * Property element that points at them. Each pair goes through the shared per-type checker, and
 * mismatches are grouped by the id of the entity holding the referring property. The RefEntity
 * list is split into fork/join tasks, and one instance is shared through a lazily loaded holder.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.StringUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RefEntityReferenceUniformityHelp extends AbstractReferenceUniformityHelp {
	
	private static Logger log = Logger.getLogger(RefEntityReferenceUniformityHelp.class);

	private RefEntityReferenceUniformityHelp() {
	}

	/**
	 * The instance is created when getInstance first loads this holder class, and JVM class
	 * initialization runs that only once.
	 */
	private static class RefEntityReferenceUniformityHelpHolder {
		static RefEntityReferenceUniformityHelp help = new RefEntityReferenceUniformityHelp();
	}

	public static RefEntityReferenceUniformityHelp getInstance() {
		return RefEntityReferenceUniformityHelpHolder.help;
	}

	@Override
	public List<ReferenceUniformityResult> referenceUniformityCheck() {
		class RefEntityRefCheckTask extends RecursiveTask<List<ReferenceUniformityResult>> {
			List<RefEntity> refEnttiys = new ArrayList<RefEntity>();

			RefEntityRefCheckTask(List<RefEntity> refEnttiys) {
				this.refEnttiys = refEnttiys;
			}

			@Override
			protected List<ReferenceUniformityResult> compute() {
				// A leaf handles up to 50 RefEntities; for example 120 splits into 60 and 60, then
				// four groups of 30. Each leaf fills its own result list, and joined lists are
				// concatenated left then right.
				if (refEnttiys.size() <= 50) {
					List<ReferenceUniformityResult> referenceUniformityResults = new ArrayList<ReferenceUniformityResult>();
					for (RefEntity refEntity : refEnttiys) {
						Element entityElement = refEntity.getElement();
						// A target with no element has nothing to compare against, so its
						// referring properties are skipped and nothing is reported.
						if(entityElement == null){
							continue;
						}
						Node refEntityNode = parser(entityElement);
						refEntityNode.setElement(refEntity.getElement());
						List<Element> refElements = refEntity.getRefEntityPropertys();// 实体或节点内部引用
						if (refElements != null) {
							for (Element refElement : refElements) {
								// refElement is a Property element, so its parent is Properties
								// and its grandparent is the node that owns the reference.
								Element refNodeElement = refElement.getParent().getParent();// 获取内层节点
								Node refElementNode = parser(refNodeElement);// 解析内层节点
								refElementNode.setElement(refNodeElement);
								// The Property is built from the trimmed Name and Value text plus
								// its XML attributes, the same shape parserPropertys produces.
								Property property = new Property(refElement.elementTextTrim("Name"), refElement.elementTextTrim("Value"), parserAttribute(refElement.attributes()));
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(refElementNode, property, refEntityNode);
								if (referenceResult != null) {
									// Findings are filed under the entity that contains the
									// referring property, not under the referenced entity.
									getReferenceUniformityResult(GOTHelper.getEntityElement(refElement).attributeValue("id"), referenceUniformityResults).addNodeResult(referenceResult);
								}
							}
						}
						for (RefInner refInner : refEntity.getRefInners().values()) {
							// 引用的内部节点不存在时与实体不存在时一样，无从比较
							if (refInner.getElement() == null) {
								continue;
							}
							// Each referenced inner node is parsed once and compared with every
							// property that points at it.
							Node refInnerNode = parser(refInner.getElement());
							refInnerNode.setElement(refInner.getElement());
							List<Element> innerRefElements = refInner.getRefInnerPropertys();
							for (Element refElement : innerRefElements) {
								Element refNodeElement = refElement.getParent().getParent();
								Node refElementNode = parser(refNodeElement);
								refElementNode.setElement(refNodeElement);
								Property property = new Property(refElement.elementTextTrim("Name"), refElement.elementTextTrim("Value"), parserAttribute(refElement.attributes()));
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(refElementNode, property, refInnerNode);
								if (referenceResult != null) {
									getReferenceUniformityResult(GOTHelper.getEntityElement(refElement).attributeValue("id"), referenceUniformityResults).addNodeResult(referenceResult);
								}
							}
						}
					}
					return referenceUniformityResults;
				}
				RefEntityRefCheckTask leftTask = new RefEntityRefCheckTask(refEnttiys.subList(0, refEnttiys.size() / 2));
				leftTask.fork();
				RefEntityRefCheckTask rightTask = new RefEntityRefCheckTask(refEnttiys.subList(refEnttiys.size() / 2, refEnttiys.size()));
				rightTask.fork();
				List<ReferenceUniformityResult> result = leftTask.join();
				result.addAll(rightTask.join());
				return result;
			}
		}
		return ExecutorServiceUtils.invoke(new RefEntityRefCheckTask(new ArrayList<RefEntity>(ObjectContainer.getInstance(GOTManager.class).getRefEntities())));
	}

	/**
	 * refentityid without refinnerid means a root-node reference, which maps codes 1 to 4;
	 * anything else is treated as an inner-node reference and maps only codes 1 and 2. Code 0 or
	 * any other code returns null.
	 */
	private NodeReferenceResult nodeReferenceUniformityCheck(Node node, Property property, Node referenceNode) {
		NodeReferenceResult result = null;
		Attribute refEntityId = property.getAttribute("refentityid");
		Attribute refEntityInnerId = property.getAttribute("refinnerid");
		if (refEntityId != null && refEntityInnerId == null) { // 引用一个实体的根节点
			int type = hasReferenceCorrect(node, property, referenceNode);
			if (type == 1) { // 类型不一致
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 2) { // 属性的值不一致
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 3) { // 字符串的长度不一致
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.StringSizeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 4) { // 浮点数小数点数不一致
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.NumOfDecimalsMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			}
		} else { // 引用实体内部节点或实体的内部节点
			int type = hasReferenceCorrect(node, property, referenceNode);
			if (type == 1) { // 类型不同
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityInnerNodeTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			} else if (type == 2) { // 属性的值不同
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			}
		}
		return result;
	}

	/**
	 * Linear search by entity id; if several results match, the last one wins, and when none
	 * matches a new result is appended to the list and returned.
	 */
	private ReferenceUniformityResult getReferenceUniformityResult(String entityId, List<ReferenceUniformityResult> results) {
		ReferenceUniformityResult result = null;
		for (ReferenceUniformityResult referenceUniformityResult : results) {
			if (entityId.equals(referenceUniformityResult.getEntityId())) {
				result = referenceUniformityResult;
			}
		}
		if (result == null) {
			result = new ReferenceUniformityResult(entityId);
			results.add(result);
		}
		return result;
	}

	/**
	 * Node type is the element name; properties are read only when a Properties child exists,
	 * otherwise the Node keeps its default property list.
	 */
	private Node parser(Element element) {
		Node node = new Node();
		node.setNodeType(element.getName());
		node.setIdentifier(computeIdentifier(element));
		node.setAttributes(parserAttribute(element.attributes()));
		Element properties_element = element.element("Properties");
		if (properties_element != null) {
			node.setPropertys(parserPropertys(properties_element));
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	private List<Attribute> parserAttribute(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			if (obj instanceof org.dom4j.Attribute) {
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
				attributeList.add(new Attribute(attribute_element.getName(), attribute_element.getValue()));
			}
		}
		return attributeList;
	}

	@SuppressWarnings("unchecked")
	private List<Property> parserPropertys(Element properties) {
		List<Property> propertys = new ArrayList<Property>();
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements) {
			propertys.add(new Property(property_element.elementTextTrim("Name"), property_element.elementTextTrim("Value"), parserAttribute(property_element.attributes())));
		}
		return propertys;
	}

	/**
	 * For example, a Field element with id "f1" and type "string" gives "Field_f1_string", and
	 * without an id it gives "Field_string".
	 */
	private String computeIdentifier(Element element) {
		String identifier = element.getName();
		if (!StringUtils.isEmpty(element.attributeValue("id")))
			identifier = identifier + "_" + element.attributeValue("id");
		if (!StringUtils.isEmpty(element.attributeValue("type")))
			identifier = identifier + "_" + element.attributeValue("type");
		return identifier;
	}

	public static void checkAll(){
		
	}
}
