/*
 * Reverse-reference record for one inner node of a referenced entity, held by its RefEntity. As in
 * RefEntity, referring properties are stored as path strings grouped by the referring entity's id
 * and are turned back into properties through GOTManager when read. The inner node itself is found
 * by its id inside the owning entity's node or element.
 */
package dravedor.designer.got;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 引用内部节点信息<br/>
 * <p>
 * 由RefEntity.refInnerPropertys持有，每个被引用的内部节点对应一个RefInner。<br/>
 */
public class RefInner {

	private static Logger log = Logger.getLogger(RefInner.class);

	public RefInner(RefEntity refEntity, String refInnerId) {
		this.refEntity = refEntity;
		this.refInnerId = refInnerId;
		// Starts empty; addRefElement creates each referring entity's path list on first use.
		this.refElement = new HashMap<String, List<String>>();
	}

	// 所属的引用实体信息
	private RefEntity refEntity;
	// 内部节点id
	private String refInnerId;
	// 引用该内部节点的属性 <EntityNodeId, List<propertyPath>>
	private Map<String, List<String>> refElement;
	

	/**
	 * 获取当前实体的引用内部节点信息
	 * 
	 * @return 返回内部节点信息
	 */
	@Deprecated
	public Element getElement() {
		// Searches every descendant of the entity element for the first one whose id attribute
		// equals refInnerId.
		return (Element) refEntity.getElement().selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
	}	
	
	/**
	 * 获取实体内部节点
	 * 
	 * @return 返回实体内部节点
	 */
	public GOTNode getRefInnerNode() {
		// Looks the node up by id on each call, through the entity node that RefEntity resolves at
		// that moment.
		return refEntity.getEntityNode().getChildNode(refInnerId);		
	}
	
	/**
	 * 获取所引用的内部节点id
	 * 
	 * @return 内部节点id
	 */
	public String getRefInnerId() {
		return refInnerId;
	}

	/**
	 * 设置所引用的内部节点id
	 * 
	 * @param refInnerId
	 *            待设置的节点id
	 */
	void setRefInnerId(String refInnerId) {
		// Only changes this object's id; the key under which the owning RefEntity stores this
		// record is not updated here.
		this.refInnerId = refInnerId;
	}
	
	/**
	 * 添加所引用属性节点信息
	 * 
	 * @param property
	 *            引用属性节点信息
	 */
	void addRefElement(GOTProperty property) {
		GOTNode node = property.getGOTNode();
		GOTEntity entityNode = node.getEntity();
		List<String> refPropertyPaths = refElement.get(entityNode.getId());
		if (refPropertyPaths == null) {
			// Double-checked creation: the second get inside the lock stops concurrent callers
			// from each installing a list for the same entity id and losing one caller's path.
			synchronized (refElement) {
				refPropertyPaths = refElement.get(entityNode.getId());
				if (refPropertyPaths == null) {
					refPropertyPaths = new ArrayList<String>();
					refElement.put(entityNode.getId(), refPropertyPaths);
				}
			}
		}
		// Duplicates are kept, so a property added twice needs two removeRefElement calls to
		// disappear.
		refPropertyPaths.add(GOTHelper.getPropertyPath(property));
	}


	/**
	 * 是否包含指定的引用属性节点
	 * 
	 * @param property
	 *            指定的节点属性信息
	 * @return {false:不包含,true:包含}
	 */
	public boolean containsRefElement(GOTProperty property) {
		GOTNode node = property.getGOTNode();
		GOTEntity entityNode = node.getEntity();
		if (refElement.containsKey(entityNode.getId())) {
			String propertyPath = GOTHelper.getPropertyPath(property);
			return refElement.get(entityNode.getId()).contains(propertyPath);
		}
		return false;
	}	
	
	/**
	 * 删除引用属性节点
	 * 
	 * @param property
	 *            引用属性节点信息
	 */
	void removeRefElement(GOTProperty property) {
		// Removing a property that is not recorded does nothing.
		if (!containsRefElement(property)) {
			return;
		}
		GOTNode node = property.getGOTNode();
		GOTEntity entityNode = node.getEntity();
		String propertyPath = GOTHelper.getPropertyPath(property);
		List<String> refPropertyPaths = refElement.get(entityNode.getId());
		refPropertyPaths.remove(propertyPath);
		// The emptied entity id is dropped, so the getter loops never visit entities with no
		// remaining paths.
		if (refPropertyPaths.isEmpty()) {
			refElement.remove(entityNode.getId());
		}
	}	
	
	/**
	 * 获取所有引用属性节点信息
	 * 
	 * @return 属性节点列表
	 */
	@Deprecated
	public List<Element> getRefInnerPropertys() {
		List<Element> refPropertyList = new ArrayList<Element>();
		Iterator<Map.Entry<String, List<String>>> iterator = refElement.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			Element entityrElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entry.getKey());
			// An unknown referring entity id throws NullPointerException naming the id; paths that
			// no longer match are simply skipped.
			Objects.requireNonNull(entityrElement, String.format("获取实体节点错误：%s", entry.getKey()));
			List<String> propertyPaths = entry.getValue();
			for(String propertyPath : propertyPaths) {
				Element property = (Element)entityrElement.selectSingleNode(propertyPath);
				if(property != null) {
					refPropertyList.add(property);
				}				
			}
		}
		return refPropertyList;
	}
	
	/**
	 * 获取所有引用属性节点信息
	 * 
	 * @return 属性节点列表
	 */
	public List<GOTProperty> getRefInnerPropertyList() {
		List<GOTProperty> refPropertyList = new ArrayList<GOTProperty>();
		Iterator<Map.Entry<String, List<String>>> iterator = refElement.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			GOTEntity entityNode = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntityNode(entry.getKey());
			Objects.requireNonNull(entityNode, String.format("获取实体节点错误：%s", entry.getKey()));
			try {
				// Navigation is acquired per referring entity and released in finally; only the
				// first property each path selects is kept.
				entityNode.acquireEntityNav();
				List<String> propertyPaths = entry.getValue();
				for(String propertyPath : propertyPaths) {
					List<GOTProperty> propertys = entityNode.selectPropertys(propertyPath);
					if(propertys != null && !propertys.isEmpty()) {
						refPropertyList.add(propertys.get(0));
					}					
				}
			}finally {
				entityNode.releaseEntityNav();
			}
		}
		return refPropertyList;		
	}
}
