/*
 * Reverse-reference index for one referenced entity: it records which properties of which
 * referring entities point at it, plus a RefInner for each of its inner nodes that is referenced.
 * Properties are kept as path strings grouped by the referring entity's id, and the getters turn
 * them back into properties by loading that entity through GOTManager and selecting each path, so
 * paths that no longer match are skipped. Changes go through the package-private add/remove/put
 * methods and the public clearRefInners.
 */
package dravedor.designer.got;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 引用实体结构信息<br/>
 * 数据结构如下：<br/>
 * |-{@code RefEntity}<br/>
 * |--{@code refEntityPropertys}(存放引用实体属性列表)<br/>
 * |--{@code refInnerPropertys}(存放内部节点引用信息列表)<br/>
 * |---{@code RefInner}<br/>
 * |----{@code refElement}(存放内部节点引用属性列表)<br/>
 */
public class RefEntity {

	// 引用特定实体的id
	private String entityId;
	
	/** <EntityNodeId, List<propertyPath>> */
	private Map<String, List<String>> refEntityPropertys;
	
	/** <innerId, RefInner> */
	private Map<String, RefInner> refInnerPropertys;

	/**
	 * Both maps start empty; addRefElement creates the path lists and putRefInner the inner
	 * records on first use.
	 */
	public RefEntity(String entityId) {
		this.entityId = entityId;
		this.refEntityPropertys = new ConcurrentHashMap<String, List<String>>();
		this.refInnerPropertys = new ConcurrentHashMap<String, RefInner>();
	}

	/**
	 * The stored id is resolved on each call rather than cached, so the result is whatever
	 * GOTManager currently holds for that id, or its answer for an unknown id.
	 */
	public GOTEntity getEntityNode() {
		return ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntityNode(entityId);		
	}
	
	/**
	 * 获取实体对应元数据节点
	 * 
	 * @return 返回实体对应元数据节点
	 */
	@Deprecated
	public Element getElement() {
		Element ele = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
		return ele;
	}	
	
	/**
	 * 获取引用实体id
	 * 
	 * @return 返回引用实体id
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * 设置引用实体id
	 * 
	 * @param entityId
	 *            引用实体id
	 */
	void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	/**
	 * 添加引用属性
	 * 
	 * @param property
	 *            引用属性信息
	 */
	void addRefElement(GOTProperty property) {
		GOTNode node = property.getGOTNode();
		GOTEntity entityNode = node.getEntity();
		// Double-checked creation: the unlocked get serves the usual case, and the second get
		// inside the lock stops two callers from each installing a new list for the same referring
		// entity id, which would lose one caller's path.
		List<String> refPropertyPaths = refEntityPropertys.get(entityNode.getId());
		if (refPropertyPaths == null) {
			synchronized (refEntityPropertys) {
				refPropertyPaths = refEntityPropertys.get(entityNode.getId());
				if (refPropertyPaths == null) {
					refPropertyPaths = new ArrayList<String>();
					refEntityPropertys.put(entityNode.getId(), refPropertyPaths);
				}
			}
		}
		// Paths are not de-duplicated: adding the same property twice stores its path twice, and
		// each removeRefElement call then removes only one copy.
		refPropertyPaths.add(GOTHelper.getPropertyPath(property));
	}
	
	/**
	 * 是否包含指定的引用属性
	 * 
	 * @param property
	 *            指定属性信息
	 * @return {false:不包含,true:包含}
	 */
	public boolean containsRefElement(GOTProperty property) {
		GOTNode node = property.getGOTNode();
		GOTEntity entityNode = node.getEntity();
		// A property matches only when its entity id is a key and its computed path string is in
		// that key's list.
		if (refEntityPropertys.containsKey(entityNode.getId())) {
			String propertyPath = GOTHelper.getPropertyPath(property);
			return refEntityPropertys.get(entityNode.getId()).contains(propertyPath);
		}
		return false;
	}
	
	/**
	 * 删除引用属性
	 * 
	 * @param property
	 *            指定属性信息
	 */
	void removeRefElement(GOTProperty property) {
		// Removing a property that was never recorded is a no-op.
		if (!containsRefElement(property)) {
			return;
		}
		GOTNode node = property.getGOTNode();
		GOTEntity entityElement = node.getEntity();
		String propertyPath = GOTHelper.getPropertyPath(property);
		List<String> refPropertyPaths = refEntityPropertys.get(entityElement.getId());
		refPropertyPaths.remove(propertyPath);
		// Dropping emptied lists keeps the key set equal to the entities that still refer here,
		// which both getter loops iterate over.
		if (refPropertyPaths.isEmpty()) {
			refEntityPropertys.remove(entityElement.getId());
		}
	}	
	
	/**
	 * 获取所有引用实体属性
	 * 
	 * @return 所有引用实体属性列表
	 */
	@Deprecated
	public List<Element> getRefEntityPropertys() {
		List<Element> refPropertyList = new ArrayList<Element>();
		Iterator<Map.Entry<String, List<String>>> iterator = refEntityPropertys.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			Element entityrElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entry.getKey());
			// A referring entity id the manager no longer knows throws NullPointerException
			// carrying the id, whereas a path that no longer matches inside a known entity is just
			// skipped.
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
	 * 获取所有引用实体属性列表
	 * 
	 * @return 所有引用实体属性列表
	 */
	public List<GOTProperty> getRefEntityPropertyList() {
		List<GOTProperty> refPropertyList = new ArrayList<GOTProperty>();
		Iterator<Map.Entry<String, List<String>>> iterator = refEntityPropertys.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			GOTEntity entityNode = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntityNode(entry.getKey());
			Objects.requireNonNull(entityNode, String.format("获取实体节点错误：%s", entry.getKey()));
			try {
				// The navigation is acquired once per referring entity and released in finally,
				// even when selectPropertys throws; of the properties each path selects, only the
				// first is returned.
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
	
	/**
	 * 添加引用内部节点
	 * 
	 * @param refInnerId
	 *            内部节点id
	 * @param refInner
	 *            内部节点信息
	 */
	void putRefInner(String refInnerId, RefInner refInner) {
		// Replaces any RefInner already stored under the same inner id.
		refInnerPropertys.put(refInnerId, refInner);
	}
	
	/**
	 * 删除引用内部节点
	 * 
	 * @param refInnerId
	 *            内部节点id
	 * @return 返回引用内部节点
	 */
	RefInner removeRefInner(String refInnerId) {
		return refInnerPropertys.remove(refInnerId);
	}	
	
	/**
	 * 获取引用内部节点信息
	 * 
	 * @param refinnerid
	 *            内部节点id
	 * @return 返回引用内部节点信息
	 */
	public RefInner getRefInner(String refinnerid) {
		return refInnerPropertys.get(refinnerid);
	}
	
	/**
	 * 获取当前实体所有的引用内部节点信息
	 * 
	 * @return 返回映射表<k=innerid,RefInner>
	 */
	public Map<String, RefInner> getRefInners() {
		// Returns the live map, so changes made by callers change this record.
		return refInnerPropertys;
	}	

	/**
	 * 清除当前实体所有的引用内部节点信息
	 */
	public void clearRefInners() {
		refInnerPropertys.clear();
	}	
}
