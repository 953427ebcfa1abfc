/*
 * Builds an in-memory model of every entity XML element held by GOTManager, then walks each
 * property of each node and checks the references it declares through the innerid, refentityid and
 * refinnerid attributes. A shared checker chosen by node type decides whether each reference
 * matches its target, and every mismatch becomes a NodeReferenceResult grouped under the owning
 * entity's id. referenceErrors runs the same check and maps each result back to the XML Property
 * element it came from. Entity parsing is split into fork/join tasks.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import org.dom4j.Element;

/**
 * 所有的引用一致性检查都在这里实现, 遍历所有的实体的时候, 也在这里实现
 */
public class GotReferenceUniformityHelp extends AbstractReferenceUniformityHelp {


	/**
	 * Each call returns a new helper; the class keeps no fields, so instances carry no state
	 * between checks.
	 */
	public static GotReferenceUniformityHelp getInstance() {
		return new GotReferenceUniformityHelp();
	}

	@Override
	public List<ReferenceUniformityResult> referenceUniformityCheck() {
		List<ReferenceUniformityResult> referenceUniformityResults = new ArrayList<ReferenceUniformityResult>();
		ReferenceUniformityResult referenceUniformityResult = null;
		// One buffer is reused for every entity: it collects that entity's findings and is cleared
		// once they are handed to the entity's result.
		List<NodeReferenceResult> noderesult = new ArrayList<NodeReferenceResult>();
		List<IEntity> entitys = getEntitys();
		for (IEntity entity : entitys) {
			for (Node node : entity.getNodes()) {
				// FormDataSource nodes also get a whole-node check against all entities, before
				// their properties are examined one by one.
				if ("FormDataSource".equals(node.getNodeType())) {
					noderesult.addAll(checkNode(node, entitys));
				}
				for (Property property : node.getPropertys()) {
					// 开始引用的检查
					Attribute refInnerId = property.getAttribute("innerid");
					// innerid takes precedence: when present, refentityid and refinnerid on the
					// same property are never read.
					if (refInnerId != null) { // 引用自身内部节点
						Node innerNode = findNodeById(entity, refInnerId.getValue());
						if (innerNode == null) { // 引用的内部节点不存在
							NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceInnerNodeNonExistent);
							result.setReferenceInnerId(refInnerId.getValue());
							noderesult.add(result);
						} else { // 检查类型和属性的值是否正确
							// References within the entity only report codes 1 and 2; codes 3 and
							// 4 from the checker produce no result here.
							int type = hasReferenceCorrect(node, property, innerNode);
							if (type == 1) { // 类型不同
								NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceInnerNodeTypeMismatching);
								result.setReferenceInnerId(refInnerId.getValue());
								noderesult.add(result);
							} else if (type == 2) { // 属性的值不同
								NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.PropertyValueMismatching);
								result.setReferenceInnerId(refInnerId.getValue());
								noderesult.add(result);
							}
						}
					} else { // 引用的是外部的引用
						Attribute refEntityId = property.getAttribute("refentityid");
						Attribute refEntityInnerId = property.getAttribute("refinnerid");
						// A property with neither innerid nor refentityid is not a reference and
						// yields nothing, and a refinnerid alone is ignored as well.
						if (refEntityId != null) {
							IEntity refEntity = findEntityById(entitys, refEntityId.getValue());
							if (refEntity == null) { // 引用的实体不存在
								NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityNonExistent);
								result.setReferenceEntityId(refEntityId.getValue());
								noderesult.add(result);
							} else {
								// No refinnerid means the target is the referenced entity's root
								// node; only this branch maps all four mismatch codes.
								if (refEntityInnerId == null) { // 引用的是根节点
									int type = 0;
									// If the checker throws, type stays 0, so the reference counts
									// as consistent and only console output records the failure.
									try {
										type = hasReferenceCorrect(node, property, refEntity.findRootNode());										
									} catch (Exception e) {
										System.out.println("发生异常");
										System.out.println("根节点：" + refEntity.findRootNode());
										e.printStackTrace();  
									}
									if (type == 1) { // 类型不一致
										NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityTypeMismatching);
										result.setReferenceEntityId(refEntityId.getValue());
										noderesult.add(result);
									} else if (type == 2) { // 属性的值不一致
										NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.PropertyValueMismatching);
										result.setReferenceEntityId(refEntityId.getValue());
										noderesult.add(result);
									} else if (type == 3) { // 字符串的长度不一致
										NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.StringSizeMismatching);
										result.setReferenceEntityId(refEntityId.getValue());
										noderesult.add(result);
									} else if (type == 4) { // 浮点数小数点数不一致
										NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.NumOfDecimalsMismatching);
										result.setReferenceEntityId(refEntityId.getValue());
										noderesult.add(result);
									}
								} else { // 引用的是内部的节点
									Node refEntityInnerNode = findNodeById(refEntity, refEntityInnerId.getValue());
									if (refEntityInnerNode == null) { // 引用的引用节点不存在
										NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityInnerNodeNonExistent);
										result.setReferenceEntityId(refEntityId.getValue());
										result.setReferenceEntityInnerId(refEntityInnerId.getValue());
										noderesult.add(result);
									} else {
										// As with references within the entity, only codes 1 and 2
										// are reported for another entity's inner node.
										int type = hasReferenceCorrect(node, property, refEntityInnerNode);
										if (type == 1) { // 类型不同
											NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.ReferenceEntityInnerNodeTypeMismatching);
											result.setReferenceEntityId(refEntityId.getValue());
											result.setReferenceEntityInnerId(refEntityInnerId.getValue());
											noderesult.add(result);
										} else if (type == 2) { // 属性的值不同
											NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.PropertyValueMismatching);
											result.setReferenceEntityId(refEntityId.getValue());
											result.setReferenceEntityInnerId(refEntityInnerId.getValue());
											noderesult.add(result);
										}
									}
								}
							}
						}
					}
				}
			}
			// Entities without findings get no entry, so an empty list means every reference
			// checked out.
			if (!noderesult.isEmpty()) {
				referenceUniformityResult = new ReferenceUniformityResult(entity.getId());
				referenceUniformityResult.addNodeResults(noderesult);
				referenceUniformityResults.add(referenceUniformityResult);
				noderesult.clear();
			}
		}
		return referenceUniformityResults;
	}

	/**
	 * 检查结果作为错误列表（安全模式）的行：每个有问题的引用属性一行
	 */
	public List<RefErrorItemVO> referenceErrors() {
		List<RefErrorItemVO> errors = new ArrayList<RefErrorItemVO>();
		// Runs the full check again and looks up each flagged entity's XML element by id.
		for (ReferenceUniformityResult result : referenceUniformityCheck()) {
			Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(result.getEntityId());
			for (NodeReferenceResult nodeResult : result.getNodeResults()) {
				// 分支节点没有id
				String node = nodeResult.getNodeId() == null ? "descendant-or-self::*[not(@id)]"
						: String.format("descendant-or-self::*[@id='%s']", nodeResult.getNodeId());
				// For example, node id "n1" and property "Caption" give
				// descendant-or-self::*[@id='n1']/Properties/Property[Name='Caption'].
				// selectSingleNode returns the first match, or null when nothing matches, and that
				// value goes into the row unchanged.
				Element property = (Element) entity.selectSingleNode(
						String.format("%s/Properties/Property[Name='%s']", node, nodeResult.getPropertyName()));
				errors.add(new RefErrorItemVO(property, nodeResult.getMessage()));
			}
		}
		return errors;
	}

	protected List<IEntity> getEntitys() {
		// The map values are copied into an ArrayList below, so the tasks can split the list with
		// subList views.
		Collection<Element> entityXmls = ObjectContainer.getInstance(GOTManager.class).getEntitys().values(); // 所有实体
		class ParserEntitysTask extends RecursiveTask<List<IEntity>> {

			List<Element> entityElements = new ArrayList<Element>();

			ParserEntitysTask(List<Element> entityElements) {
				this.entityElements = entityElements;
			}

			@Override
			protected List<IEntity> compute() {
				// Lists of at most 10 elements are parsed directly; larger ones are halved, e.g.
				// 25 splits into 12 and 13, then 6+6 and 6+7. The left half is joined first and
				// the right appended, so the output keeps the input order.
				if (entityElements.size() <= 10) {
					List<IEntity> entitys = new ArrayList<IEntity>();
					for (Element entityElement : entityElements) {
						entitys.add(EntityBuilder.getInstance().builder(entityElement));
					}
					return entitys;
				}
				ParserEntitysTask leftTask = new ParserEntitysTask(entityElements.subList(0, entityElements.size() / 2));
				leftTask.fork();
				ParserEntitysTask rightTask = new ParserEntitysTask(entityElements.subList(entityElements.size() / 2, entityElements.size()));
				rightTask.fork();
				List<IEntity> result = leftTask.join();
				result.addAll(rightTask.join());
				return result;
			}
		}
		// The root task covering all entity elements goes to ExecutorServiceUtils.invoke, and its
		// return value is the entity list.
		return ExecutorServiceUtils.invoke(new ParserEntitysTask(new ArrayList<Element>(entityXmls)));
	}
}
