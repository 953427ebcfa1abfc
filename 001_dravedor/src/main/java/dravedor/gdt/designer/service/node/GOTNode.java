/*
 * Wraps one element of an entity's XML document, held only as a VTD token index into a navigator
 * that is shared through GOTEntity, and reads or edits that element's attributes, child elements
 * and Properties/Property entries. Nearly every method keeps the same order: acquireEntityNav,
 * recoverNode to put the shared cursor back on this node's index, read or queue an edit on the
 * entity's XMLModifier while holding that modifier's lock, then releaseEntityNav in a finally
 * block. Because the cursor is shared, any helper call that moves it means the node must be
 * recovered again before the next read. Child, parent and property lookups build new GOTNode or
 * GOTProperty objects from the cursor index reached after navigating.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.utils.VTDUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A node carries no XML of its own; every read goes back to the entity's navigator at nodeIndex,
 * so the index must stay valid for the navigator the entity hands out.
 */
public class GOTNode {

	/** 实体 */
	private volatile GOTEntity entity;

	/** 节点索引 */
	private int nodeIndex;

	/**
	 * Set only by setName, and only when the new name differs from the current one; nothing here
	 * resets it.
	 */
	private boolean rename = false;

	/**
	 * Holds the name read just before the latest setName call that changed it.
	 */
	private String origName;

	/** 节点名称 */
	private String nodeType;

	/**
	 * Constructor for GOTNode<br>
	 * Create a new GOTNode object.
	 */
	GOTNode() {
	}

	/**
	 * Constructor for GOTNode.<br>
	 * Create a new GOTNode object.
	 * 
	 * @param entity
	 * @param nodeIndex
	 * @throws NavException
	 */
	protected GOTNode(GOTEntity entity, int nodeIndex) throws NavException {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
		// nodeType is still null here, so this resolves the element name at once, and the value
		// stays cached for the life of the node.
		this.nodeType = getNodeType();
	}

	/**
	 * 获取 实体
	 * 
	 * @return 实体
	 */
	public GOTEntity getEntity() {
		return entity;
	}

	/**
	 * 设置 实体
	 * 
	 * @param entity 实体
	 */
	void setEntity(GOTEntity entity) {
		this.entity = entity;
	}

	/**
	 * 设置 节点索引
	 * 
	 * @param nodeIndex 节点索引
	 */
	void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public boolean isRename() {
		return rename;
	}

	public String getOrigName() {
		return origName;
	}

	/**
	 * 获取节点名称<br>
	 * @return
	 */
	public String getNodeType() {
		if (this.nodeType == null) {
			try {
				// Uses the flagged acquire, while recoverNode inside uses acquireEntityNav(false);
				// one release in finally closes this method's acquire.
				VTDNav entityNav = entity.acquireEntityNav(true);
				recoverNode();
				// For an element's token index, toString gives the tag name, e.g. "Property" or
				// "Properties".
				this.nodeType = entityNav.toString(nodeIndex);
			} catch (NavException e) {
				throw new RuntimeException("获取节点类型异常", e);
			} finally {
				entity.releaseEntityNav();
			}
		}
		return this.nodeType;
	}

	/**
	 * 判断是否是Entity<br>
	 * @return
	 * @throws NavException
	 */
	public boolean isEntityNode() throws NavException {
		// True whenever this element's name equals the entity's node type, so any element sharing
		// that name counts, not only the element at the entity's own index.
		return getNodeType().equals(getEntity().getNodeType());
	}

	/**
	 * 获取节点ID属性<br>
	 * @return
	 */
	public String getId() {
		try {
			// getAttributeValue does its own acquire, recover and release; this outer pair wraps
			// it, and any exception, not only NavException, becomes a RuntimeException.
			entity.acquireEntityNav();
			recoverNode();
			return this.getAttributeValue("id");
		} catch (Exception e) {
			throw new RuntimeException("获取节点编号错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点Name属性<br>
	 * @return
	 */
	public String getName() {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return this.getAttributeValue("name");
		} catch (NavException e) {
			throw new RuntimeException("获取节点名称错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public void setName(String name) throws VTDException, IOException {
		// A change is recorded only when the value differs: renaming "a" to "b" and then "b" to
		// "c" leaves origName as "b".
		if (!this.getName().equals(name)) {
			this.rename = true;
			this.origName = this.getName();
		}
		// Goes through setAttributeValue, so a blank name removes the attribute instead of writing
		// an empty one.
		setAttributeValue("name", name);
	}

	public String getCreatedLayer() {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return this.getAttributeValue("createdLayer");
		} catch (NavException e) {
			throw new RuntimeException("获取创建层错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public String getModifiedLayer() {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return this.getAttributeValue("modifiedLayer");
		} catch (NavException e) {
			throw new RuntimeException("获取修改层错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public GOTNode getParent() {
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			recoverNode();
			// toParent fails on the document root, which is reported as null rather than as an
			// error.
			if (!VTDUtils.toParent(entityNav)) {
				return null;
			}
			return new GOTNode(this.entity, entityNav.getCurrentIndex());
		} catch (NavException e) {
			throw new RuntimeException("获取父节点错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 同级上节点
	 * @return
	 */
	public GOTNode getPrevSiblingNode() {
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			recoverNode();
			// Passes this node's own element name to the sibling search, and returns null when
			// none is found.
			if (!VTDUtils.toPrevSiblingElement(entityNav, this.getNodeType())) {
				return null;
			}
			return new GOTNode(this.entity, entityNav.getCurrentIndex());
		} catch (NavException e) {
			throw new RuntimeException(e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 同级下节点
	 * @return
	 */
	public GOTNode getNextSiblingNode() {
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			recoverNode();
			if (!VTDUtils.toNextSiblingElement(entityNav, this.getNodeType())) {
				return null;
			}
			return new GOTNode(this.entity, entityNav.getCurrentIndex());
		} catch (NavException e) {
			throw new RuntimeException(e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 宽度优先遍历
	 * @param recursive
	 * @return
	 * @throws VTDException
	 */
	public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
		return getChildNodeBFS(this, recursive);
	}

	/**
	 * 宽度优先遍历
	 * @param node
	 * @param recursive
	 * @return
	 * @throws VTDException
	 */
	private List<GOTNode> getChildNodeBFS(GOTNode node, boolean recursive) throws VTDException {
		// Builds the result in level order; the same list serves as the work queue when recursive
		// is true.
		List<GOTNode> nodeList = new ArrayList<>();

		VTDNav entityNav;
		try {
			entityNav = node.getEntity().acquireEntityNav();
			node.recoverNode();
			if (VTDUtils.toFirstChildElement(entityNav)) {
				// A Properties element holds this node's property data, not a child node; if it is
				// the only child element the list stays empty, and if a sibling follows, the
				// cursor is now on it and the do loop below starts there.
				if ("Properties".equals(VTDUtils.getName(entityNav)) && !VTDUtils.toNextSiblingElement(entityNav)) {
					return nodeList;
				}
				do {
					if (!"Properties".equals(VTDUtils.getName(entityNav))) {
						GOTNode childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
						nodeList.add(childNode);
					}
				} while (VTDUtils.toNextSiblingElement(entityNav));
			}
			// count is re-read after each node, so children appended during the loop are visited
			// later. Example: this node has children A and B, and A has child C: the list becomes
			// [A, B], visiting A appends C and raises count to 3, then B and C are visited, giving
			// [A, B, C].
			if (recursive) {
				int count = nodeList.size();
				for (int i = 0; i < count; i++) {
					GOTNode childNode = nodeList.get(i);
					// The first pass left the cursor on the last sibling, so each queued node must
					// be made current before descending into it.
					childNode.recoverNode();
					if (VTDUtils.toFirstChildElement(entityNav)) {
						if ("Properties".equals(VTDUtils.getName(entityNav))
								&& !VTDUtils.toNextSiblingElement(entityNav)) {
							continue;
						}
						do {
							if (!"Properties".equals(VTDUtils.getName(entityNav))) {
								childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
								nodeList.add(childNode);
							}
						} while (VTDUtils.toNextSiblingElement(entityNav));
					}
					count = nodeList.size();
				}
			}
		} finally {
			// Releases once, matching the single acquire above; the queued nodes share the same
			// entity and navigator.
			entity.releaseEntityNav();
		}
		return nodeList;
	}

	/**
	 * 判断是否存在此属性<br>
	 * @param name
	 * @return
	 * @throws NavException
	 */
	public boolean hasAttribute(String name) throws NavException {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.hasAttribute(entityNav, name);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取属性值
	 * @param name 属性名称
	 * @return 属性值
	 */
	public String getAttributeValue(String name) {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(entityNav, name);
		} catch (NavException e) {
			throw new RuntimeException(String.format("获取Attribute值错误：%s", name), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 设置属性值<br>
	 * @param name
	 * @param value
	 */
	public void setAttributeValue(String name, String value) {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			XMLModifier modifier = entity.getEntityModifier();
			recoverNode();
			// Only non-blank values are escaped; a blank value never reaches the document.
			if (StringUtils.isNotBlank(value)) {
				value = VTDUtils.escapeChar(value);
			}
			// Three cases: an existing attribute is overwritten in place or, for a blank value,
			// removed; a missing attribute is added only for a non-blank value. Setting "" on a
			// missing attribute is a no-op.
			synchronized (modifier) {
				if (VTDUtils.hasAttribute(entityNav, name)) {
					if (StringUtils.isNotBlank(value)) {
						modifier.updateToken(entityNav.getAttrVal(name), value);
					} else {
						// 删除属性
						AutoPilot pilot = new AutoPilot(entityNav);
						// removeAttribute needs the index of the attribute name token, not of its
						// value, so the AutoPilot finds that name token on the current element.
						pilot.selectAttr(name);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else if (StringUtils.isNotBlank(value)) {
					// The leading space keeps the new attribute separated from the tag name or the
					// previous attribute; the name itself is not escaped.
					modifier.insertAttribute(String.format(" %s=\"%s\"", name, value));
				}
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("设置Attribute值错误：%s，%s", name, value), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取所有属性
	 * @return Map: key-属性名称，value-属性值
	 * @throws PilotException
	 * @throws NavException
	 */
	public Map<String, String> getAttributes() throws PilotException, NavException {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributes(entityNav);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 判断节点是否存在指定属性<br>
	 * @param propertyName
	 * @return
	 * @throws VTDException
	 */
	public boolean hasProperty(String propertyName) throws VTDException {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			// True when some Property under this node's Properties has a Name element whose text
			// equals propertyName exactly.
			return VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']", propertyName));
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点属性<br>
	 * @return
	 * @throws VTDException
	 */
	public List<GOTProperty> getPropertys() throws VTDException {
		List<GOTProperty> propertys = new ArrayList<>();
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			// The cursor lands on the first Property; the loop then takes every following element
			// sibling inside Properties, whatever its name, and returns an empty list when there
			// is no Property.
			if (VTDUtils.toXPathElement(entityNav, "Properties/Property")) {
				do {
					GOTProperty property = new GOTProperty(this, entityNav.getCurrentIndex());
					propertys.add(property);
				} while (VTDUtils.toNextSiblingElement(entityNav));
			}
			return propertys;
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点属性<br>
	 * @param propertyName
	 * @return
	 */
	public GOTProperty getProperty(String propertyName) {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			GOTProperty property = null;
			recoverNode();
			// The trailing ".." climbs from the matching Name to its Property; the first match
			// wins, and null is returned when none matches.
			if (VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']/..", propertyName))) {
				property = new GOTProperty(this, entityNav.getCurrentIndex());
			}
			return property;
		} catch (VTDException e) {
			throw new RuntimeException(String.format("获取Property错误：%s", propertyName), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取子节点<br>
	 * @param xpath
	 * @return
	 */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		GOTNode node = null;
		try {
			// The outer acquire holds the navigator across selectNodes, which acquires and
			// releases again inside.
			entity.acquireEntityNav();
			List<GOTNode> selectNodes = this.selectNodes(xpath);
			// More than one match is an ERPException naming the entity id and the expression; zero
			// matches give null.
			if (selectNodes.size() > 1) {
				throw new ERPException(String.format("实体【%s】xpath表达式【%s】选择的节点不唯一", this.getEntity().getId(), xpath));
			}
			node = selectNodes.isEmpty() ? null : selectNodes.get(0);
		} finally {
			entity.releaseEntityNav();
		}
		return node;
	}

	/**
	 * 根据xpath获取子节点<br>
	 * @param xpath
	 * @return 节点列表
	 */
	public List<GOTNode> selectNodes(String xpath) {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			List<GOTNode> nodes = new ArrayList<GOTNode>();
			// The cursor is set on this node first, so a relative expression is evaluated from
			// this element.
			recoverNode();
			AutoPilot pilot = new AutoPilot(entityNav);
			pilot.selectXPath(xpath);
			int index = -1;
			// evalXPath returns -1 when no more nodes match; each matched index becomes a GOTNode
			// for the same entity.
			while ((index = pilot.evalXPath()) != -1) {
				nodes.add(new GOTNode(entity, index));
			}
			// Resets the pilot once the loop ends; an exception thrown earlier skips this and
			// propagates wrapped.
			pilot.resetXPath();
			return nodes;
		} catch (VTDException e) {
			throw new RuntimeException("xpath运算错误：" + xpath, e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 根据xpath获取Property<br>
	 * @param xpath
	 * @return Property列表
	 */
	public List<GOTProperty> selectPropertys(String xpath) {
		List<GOTProperty> propertys = new ArrayList<>();
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			recoverNode();
			AutoPilot pilot = new AutoPilot(entityNav);
			pilot.selectXPath(xpath);
			int index = -1;
			while ((index = pilot.evalXPath()) != -1) {
				// Every match must be a Property element; one non-Property match aborts the whole
				// call with IllegalArgumentException.
				if (!"Property".equals(entityNav.toString(index))) {
					throw new IllegalArgumentException(String.format("xpath错误，选择节点非Property节点：%s", xpath));
				}
				// Property -> Properties -> 所属节点
				if (!entityNav.toElement(VTDNav.PARENT) || !entityNav.toElement(VTDNav.PARENT)) {
					throw new ERPException("Property结构错误！");
				}
				GOTNode node = new GOTNode(this.entity, entityNav.getCurrentIndex());
				propertys.add(new GOTProperty(node, index));
				// Climbing to the owner and building the GOTNode both move the shared cursor, so
				// it is put back on the matched Property before the next evalXPath continues from
				// there.
				entityNav.recoverNode(index);
			}
			pilot.resetXPath();
			return propertys;
		} catch (VTDException e) {
			throw new RuntimeException(String.format("xpath运算错误：%s", xpath), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 添加子节点<br>
	 * @param element
	 */
	public void insertAfterElement(String element) {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				recoverNode();
				// XMLModifier.insertAfterElement places the bytes after this element's end tag, so
				// the new content becomes a following sibling.
				modifier.insertAfterElement(element.getBytes("UTF-8"));
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("新增节点错误：%s", element), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 添加子节点
	 * @param element
	 */
	public void insertBeforeElement(String element) {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				recoverNode();
				// Places the bytes before this element's start tag, as a preceding sibling.
				modifier.insertBeforeElement(element.getBytes("UTF-8"));
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("新增节点错误：%s", element), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 添加属性或子节点
	 * @param element
	 */
	public void insertAfterHead(String element) {
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				recoverNode();
				// When the Properties child is found, the cursor is on it and new content goes
				// right after it, keeping Properties first; otherwise it goes right after this
				// element's start tag.
				if (VTDUtils.toFirstChildElement(entityNav, "Properties")) {
					modifier.insertAfterElement(element.getBytes("UTF-8"));
				} else {
					modifier.insertAfterHead(element.getBytes("UTF-8"));
				}
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("新增节点错误：%s", element), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 添加子节点
	 * @param element
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public void insertBeforeTail(String element) throws VTDException, IOException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				recoverNode();
				// Places the bytes before this element's end tag, making them its last child;
				// errors propagate unwrapped.
				modifier.insertBeforeTail(element.getBytes("UTF-8"));
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 删除全部内容<br>
	 */
	public void remove() throws NavException, ModifyException {
		// The entity element itself is never removed; the call simply returns.
		if (isEntityNode()) {
			return;
		}
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				recoverNode();
				// getElementFragment packs the element's offset and length into one long, so the
				// whole element, children included, is removed.
				modifier.remove(entityNav.getElementFragment());
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * @return xpath表达式
	 */
	public String getEntityXPath() {
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			// isEntityNode moves the shared cursor through getNodeType, which is why the node is
			// recovered again before the path is built.
			if (this.isEntityNode()) {
				return ".";
			} else {
				this.recoverNode();
				return getXPath(entityNav);
			}
		} catch (NavException e) {
			throw new RuntimeException("获取XPath错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	private synchronized String getXPath(VTDNav nav) throws NavException {
		StringBuffer pathBuf = new StringBuffer();
		String elementName = VTDUtils.getName(nav);
		String id = VTDUtils.getAttributeValue(nav, "id");
		String name = VTDUtils.getAttributeValue(nav, "name");
		if (VTDUtils.toParent(nav)) {
			pathBuf.append(getXPath(nav));
		}
		pathBuf.append("/").append(elementName);
		if (StringUtils.isNotBlank(id)) {
			pathBuf.append("[@id='").append(id).append("']");
		} else if (StringUtils.isNotBlank(name)) {
			pathBuf.append("[@name='").append(name).append("']");
		}
		return pathBuf.toString();
	}

	/**
	 * 转换为XML文本
	 * @return XML文本
	 */
	public String asXML() {

		try {
			VTDNav entityNav = entity.acquireEntityNav();
			try {
				recoverNode();
				// Any failure while rendering is wrapped, but the release still runs in the outer
				// finally.
				return VTDUtils.asXML(entityNav);
			} catch (Exception e) {
				throw new RuntimeException("GOTNode转换为XML文本失败", e);
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	public String dumpFragment() {
		try {
			VTDNav entityNav = entity.acquireEntityNav();
			this.recoverNode();
			return VTDUtils.dumpFragment(entityNav);
		} catch (IOException | NavException e) {
			// The cause is not attached to the ERPException, only the message.
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点全部内容<br>
	 * Property按照Property顺序排序<br>
	 * @return
	 * @throws VTDException
	 * @throws IOException
	 */
	public synchronized String getNodeContent() throws VTDException, IOException {
		// Rebuilds the element from its attributes and Property entries only; child elements other
		// than Properties are not written, and no Properties wrapper is emitted when there are no
		// properties.
		recoverNode();
		String nodeType = this.getNodeType();
		StringBuilder nodeBuilder = new StringBuilder();
		nodeBuilder.append(String.format("<%s", nodeType));
		/*** Attribute ***/
		StringBuilder attrBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> attrIterator = this.getAttributes().entrySet().iterator();
		while (attrIterator.hasNext()) {
			Map.Entry<String, String> entry = attrIterator.next();
			attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
		}
		nodeBuilder.append(attrBuilder).append(">");
		/*** Properties ***/
		StringBuilder propertiesBuilder = new StringBuilder();
		List<GOTProperty> propertys = this.getPropertys();
		if (propertys.size() > 0) {
			propertiesBuilder.append("<Properties>");
			for (GOTProperty property : propertys) {
				propertiesBuilder.append("<Property ");
				Iterator<Map.Entry<String, String>> iterator = property.getAttributes().entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					propertiesBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
				}
				propertiesBuilder.append(">");
				// Name and Value text are escaped here; a null value becomes an empty Value
				// element rather than being left out.
				propertiesBuilder.append(String.format("<Name>%s</Name>", VTDUtils.escapeChar(property.getName())));
				if (property.getValue() != null) {
					propertiesBuilder.append(String.format("<Value>%s</Value>", VTDUtils.escapeChar(property.getValue())));
				} else {
					propertiesBuilder.append("<Value />");
				}
				propertiesBuilder.append("</Property>");
			}
			propertiesBuilder.append("</Properties>");
		}
		nodeBuilder.append(propertiesBuilder);
		nodeBuilder.append(String.format("</%s>", nodeType));
		return nodeBuilder.toString();
	}

	protected void recoverNode() throws NavException {
		// Takes the navigator without a matching release here; the caller owns the acquire and
		// release pair around this call.
		VTDNav entityNav = this.entity.acquireEntityNav(false);
		entityNav.recoverNode(this.nodeIndex);
	}

	@Override
	public String toString() {
		// Printing a node acquires the entity navigator, so toString follows the same locking as
		// the other reads.
		return dumpFragment();
	}

	/**
	 * 添加属性<br>
	 * @param insertProperty
	 * @throws NavException
	 */
	public void addProperty(GOTProperty preProperty, GOTProperty insertProperty) throws NavException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				// The content string is built before preProperty is made current, because the
				// modifier inserts after whatever element the cursor is on when insertAfterElement
				// runs.
				String content = insertProperty.toString();
				preProperty.recoverNode();
				modifier.insertAfterElement(content.getBytes("UTF-8"));
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("新点属性错误：%s", insertProperty.getName()), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public void addProperty(GOTProperty preProperty, String insertProperty) throws NavException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				preProperty.recoverNode();
				// The caller supplies ready-made XML; it is inserted unchanged after preProperty's
				// end tag.
				modifier.insertAfterElement(insertProperty.getBytes("UTF-8"));
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException e) {
			throw new RuntimeException(String.format("新点属性错误：%s", insertProperty), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public void addPropertyinHead(String insertProperty) throws NavException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				// The lock is already held (taken above); a second hold would outlive the one release.
				VTDNav entityNav = entity.acquireEntityNav(false);
				recoverNode();
				// Only when a Properties child exists is the text put right after its start tag,
				// making it the first Property; otherwise nothing is inserted.
				if (VTDUtils.toXPathElement(entityNav, "Properties")) {
					modifier.insertAfterHead(insertProperty.getBytes("UTF-8"));
				}
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException | XPathParseException | XPathEvalException e) {
			throw new RuntimeException(String.format("新点属性错误：%s", insertProperty), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public void addPropertyinHead(GOTProperty insertProperty) throws NavException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				String content = insertProperty.toString();
				VTDNav entityNav = entity.acquireEntityNav(false);
				recoverNode();
				// Same rule as the String variant: with no Properties child the property is
				// dropped without error.
				if (VTDUtils.toXPathElement(entityNav, "Properties")) {
					modifier.insertAfterHead(content.getBytes("UTF-8"));
				}
			}
		} catch (NavException | ModifyException | UnsupportedEncodingException | XPathParseException | XPathEvalException e) {
			throw new RuntimeException(String.format("新点属性错误：%s", insertProperty.getName()), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public void removeProperty(String propertyName) {
		// getProperty locates the entry by Name text; an unknown name is a no-op.
		GOTProperty property = this.getProperty(propertyName);
		if (property == null) {
			return;
		}
		try {
			// Here the modifier lock is taken before the navigator is acquired, the reverse of the
			// other editing methods.
			XMLModifier modifier = this.getEntity().getEntityModifier();
			synchronized (modifier) {
				VTDNav entityNav = this.getEntity().acquireEntityNav();
				// The cursor moves to the Property element, so its whole fragment, Name and Value
				// included, is removed.
				property.recoverNode();
				modifier.remove(entityNav.getElementFragment());
			}
		} catch (NavException | ModifyException e) {
			throw new RuntimeException(String.format("删除属性错误：%s", propertyName), e);
		} finally {
			entity.releaseEntityNav();
		}
	}
}
