/*
 * Wraps one parsed XML entity held in a VTD navigator, together with an XMLModifier bound to that
 * navigator. Callers take the navigator under a reentrant lock with acquireEntityNav and must call
 * releaseEntityNav afterwards, as getChildNode does in its finally block. Edits queued on the
 * modifier only take effect when applyModifier re-parses the output, swaps in the new navigator,
 * rebinds the modifier and marks the entity modified. Entities come from a UTF-8 XML string or
 * from cloning the navigator, and can be turned into a dom4j element.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.ModifyException;
import com.ximpleware.ParseException;
import com.ximpleware.TranscodeException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.utils.VTDUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体节点
 */
public class GOTEntity extends GOTNode {
	// xmlNav
	private VTDNav entityNav;
	// xml修改器
	private XMLModifier modifier;
	// 实体有过修改
	private boolean modify = false;
	// 实体对应重入锁
	private ReentrantLock navLock = new ReentrantLock();

	public GOTEntity(VTDNav entityNav) throws VTDException {
		this.entityNav = entityNav;
		this.modifier = new XMLModifier();
		// The modifier is bound to this navigator, so applyModifier has to rebind it after each
		// re-parse.
		this.modifier.bind(entityNav);
		setEntity(this);
		setNodeIndex(this.entityNav.getRootIndex());
	}

	/**
	 * 获取entityNav
	 * 
	 * @return
	 */
	public VTDNav acquireEntityNav() {
		return acquireEntityNav(true);
	}

	VTDNav acquireEntityNav(boolean lock) {
		if (lock) {
			// The lock is reentrant, so the same thread can acquire again without deadlock, but
			// each acquire needs its own release.
			navLock.lock();
		}
		return entityNav;
	}

	public void releaseEntityNav() {
		// This guard makes release a no-op for a thread that holds no lock, for example after
		// acquireEntityNav(false) or the early return in getChildNode.
		if (navLock.isHeldByCurrentThread()) {
			navLock.unlock();
		}
	}

	synchronized XMLModifier getEntityModifier() {
		return modifier;
	}

	public synchronized void applyModifier() {
		try {
			// Re-parsing yields a new document, so old node indexes are stale and the root index
			// is reset.
			entityNav = modifier.outputAndReparse();
			setNodeIndex(entityNav.getRootIndex());
			// Reset and rebind so that later edits target the new document rather than the
			// replaced one.
			modifier.reset();
			modifier.bind(entityNav);
			modify = true;
		} catch (ParseException | TranscodeException | ModifyException | IOException e) {
			throw new RuntimeException("实体节点修改错误：" + getId(), e);
		}
	}

	public boolean hasModify() {
		return modify;
	}

	public EntityType getEntityType() {
		return EntityType.valueOf(getNodeType());
	}

	/**
	 * 实体子节点
	 * 
	 * @param nodeId
	 * @return
	 */
	public GOTNode getChildNode(String nodeId) {
		try {
			// String.valueOf turns a null id into the text "null" instead of failing.
			String idLiteral = xpathLiteral(String.valueOf(nodeId));
			if (idLiteral == null) {
				return null;
			}
			VTDNav entityNav = acquireEntityNav();
			recoverNode();
			if (!VTDUtils.toXPathElement(entityNav, String.format("//*[@id=%s]", idLiteral))) {
				return null;
			}
			return new GOTNode(this, entityNav.getCurrentIndex());
		} catch (VTDException e) {
			throw new RuntimeException("获取实体子节点错误：" + nodeId, e);
		} finally {
			releaseEntityNav();
		}
	}

	// 将值包装为XPath字符串字面量，同时含单双引号时无法表示，返回null
	private static String xpathLiteral(String value) {
		// For example, abc becomes 'abc' and it's becomes "it's"; a value holding both quote kinds
		// gives null.
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		return null;
	}

	@Override
	public GOTEntity clone() {
		try {
			// The clone gets a fresh modifier and lock, and its modify flag starts false.
			return new GOTEntity(entityNav.cloneNav());
		} catch (VTDException e) {
			throw new ERPException("clone GOTEntity Error", e);
		}
	}

	/**
	 * 解析实体
	 * 
	 * @param xml
	 * @return
	 */
	public static GOTEntity parse(String xml) {
		try {
			return new GOTEntity(VTDUtils.parseXML(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (VTDException | IOException e) {
			throw new RuntimeException("解析实体异常", e);
		}
	}

	/**
	 * 获取xml对应的Dom4jElement
	 * 
	 * @return
	 */
	public Element toElement() {
		Document document = null;
		try {
			// A parse failure is logged and the method returns null.
			document = DocumentHelper.parseText(asXML());
		} catch (DocumentException e) {
			Logger.getLogger(GOTEntity.class).error("实体节点解析异常", e);
		}
		if (document == null) {
			return null;
		}
		Element root = document.getRootElement();
		return root;
	}

	public int getSize() {
		// The size counts characters of toString, not bytes.
		return this.toString().length();
	}
}
