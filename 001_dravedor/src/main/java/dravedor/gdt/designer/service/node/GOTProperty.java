/*
 * Gives read and write access to one Property element of an entity's XML, held by VTD-XML and
 * found by its token index. Every accessor takes the entity's shared VTDNav, moves the cursor back
 * to that index through recoverNode, does its work, and releases the nav in a finally block. Reads
 * take the Name and Value child texts and the element's own attributes straight from the nav.
 * Writes go through the entity's XMLModifier while holding its lock. Each write updates, removes
 * or inserts a token, depending on whether the text or attribute already exists and whether the
 * new value is blank.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.utils.VTDUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class GOTProperty {

	/**
	 * Owning node; its entity supplies the shared VTDNav and XMLModifier that every method here
	 * works through.
	 */
	private GOTNode node;

	/**
	 * VTD token index of the Property element, passed to recoverNode to put the cursor back on it.
	 * The cursor is shared, so each method restores it before reading or editing.
	 */
	private int propertyIndex;
	
	public static final String ATTRIBUTE_INNERID = "innerid";

	public static final String ATTRIBUTE_REFENTITYID = "refentityid";
	
	public static final String ATTRIBUTE_REFINNERID = "refinnerid";

	public GOTProperty(GOTNode node, int propertyIndex) throws NavException {
		this.node = node;
		this.propertyIndex = propertyIndex;
	}

	/**
	 * Moves to the first Name child and returns its text. If that child is not found, the cursor
	 * is restored, the thread waits one second and the lookup runs once more; only then is an
	 * ERPException raised, carrying the dumped fragment. The cursor is left on the Name child,
	 * which is why every later call begins with recoverNode.
	 */
	public String getName() throws NavException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			if (!VTDUtils.toFirstChildElement(nav, "Name")) {
				recoverNode();

				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
				}

				if (!VTDUtils.toFirstChildElement(nav, "Name")) {
					throw new ERPException(String.format("解析实体【%s %s】节点【%s】Property【%s】失败：%s", node.getEntity().getId(),
							node.getEntity().getName(), node.getId(), propertyIndex, dumpFragment()));
				}
			}

			return nav.toString(nav.getText());

		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	/**
	 * Uses the same one-retry lookup as getName, but for the Value child. It returns null when
	 * Value has no text token (getText gives -1), so an empty Value element reads as null. The
	 * error message calls getName, which restores the cursor itself. NavException is rethrown
	 * unchecked.
	 */
	public String getValue() {
		try {

			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			if (!VTDUtils.toFirstChildElement(nav, "Value")) {
				recoverNode();

				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
				}

				if (!VTDUtils.toFirstChildElement(nav, "Value")) {
					throw new ERPException(String.format("解析实体【%s %s】节点【%s】Property【%s】失败：%s", node.getEntity().getId(),
							node.getEntity().getName(), node.getId(), getName(), dumpFragment()));
				}

			}

			String value = null;

			int valueIndex = nav.getText();
			if (valueIndex != -1) {
				value = nav.toString(valueIndex);

			}

			return value;
		} catch (NavException e) {
			throw new RuntimeException("获取Property值错误", e);
		}

		finally {
			node.getEntity().releaseEntityNav();
		}

	}

	/**
	 * Edits the text of the Value child. It locks this object and then the entity's XMLModifier,
	 * so writers sharing that modifier do not interleave cursor moves with edits. Unlike the
	 * getters, a missing Value child fails at once, with no retry.
	 */
	public synchronized void setValue(String value) throws VTDException, IOException {

		try {

			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {

				recoverNode();

				// Only a non-blank value is escaped; a blank value is never written and serves
				// only to choose removal.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}

				if (!VTDUtils.toFirstChildElement(nav, "Value")) {
					throw new ERPException("Property结构错误，缺少Value节点");
				}

				int textIndex = nav.getText();

				// There are four cases. Text present and value non-blank replaces the text token.
				// Text present and value blank (null, "" or "  ") removes it. No text and
				// non-blank inserts after the Value start tag, where the cursor sits. No text and
				// blank does nothing.
				if (textIndex != -1) {

					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(textIndex, value);

					} else {
						xm.removeToken(textIndex);
					}

				} else {

					if (StringUtils.isNotBlank(value)) {
						xm.insertAfterHead(value);
					}
				}

			}

		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	public GOTNode getGOTNode() {
		return this.node;

	}

	/**
	 * Reads the innerid attribute of the Property element itself, not of a child.
	 */
	public String getInnerId() throws NavException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_INNERID);

		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	/**
	 * Makes the same update/remove/insert choice as setValue, but on the innerid attribute. An
	 * existing attribute with a non-blank id has its value token replaced; with a blank id the
	 * whole attribute is removed. A missing attribute is inserted only for a non-blank id.
	 */
	public synchronized void setInnerId(String innerId) throws VTDException, IOException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (nav.hasAttr(ATTRIBUTE_INNERID)) {
					// 已经设置过统一Id了
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(nav.getAttrVal(ATTRIBUTE_INNERID), innerId);

					} else {
						// removeAttribute needs the index of the attribute name, while getAttrVal
						// gives the value's index, so an AutoPilot limited to this name finds it.
						AutoPilot ap = new AutoPilot(nav);
						ap.selectAttr(ATTRIBUTE_INNERID);
						int attrNameIndex = ap.iterateAttr();

						xm.removeAttribute(attrNameIndex);

					}

				} else {

					if (StringUtils.isNotBlank(innerId)) {
						// The inserted text carries its own surrounding spaces, e.g. '
						// innerid="N1" ', so it stays apart from the element name and from any
						// attribute after it.
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_INNERID, innerId));
					}

				}
			}

		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	/**
	 * NavException is rethrown unchecked, with the attribute name in the message.
	 */
	public String getRefEntityId() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_REFENTITYID);
		} catch (NavException e) {
			throw new RuntimeException(String.format("获取Attribute值错误：%s", ATTRIBUTE_REFENTITYID), e);
		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	/**
	 * Same pattern as setInnerId, applied to the refentityid attribute.
	 */
	public synchronized void setRefEntityId(String entityId) throws VTDException, IOException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (nav.hasAttr(ATTRIBUTE_REFENTITYID)) {
					// 已经设置过统一Id了

					if (StringUtils.isNotBlank(entityId)) {
						xm.updateToken(nav.getAttrVal(ATTRIBUTE_REFENTITYID), entityId);

					} else {
						AutoPilot ap = new AutoPilot(nav);
						ap.selectAttr(ATTRIBUTE_REFENTITYID);
						int attrNameIndex = ap.iterateAttr();

						xm.removeAttribute(attrNameIndex);

					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFENTITYID, entityId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	public String getRefInnerId() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_REFINNERID);
		} catch (NavException e) {
			throw new RuntimeException(String.format("获取Attribute值错误：%s", ATTRIBUTE_REFINNERID), e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Same pattern as setInnerId, applied to the refinnerid attribute.
	 */
	public synchronized void setRefInnerId(String innerId) throws VTDException, IOException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (nav.hasAttr(ATTRIBUTE_REFINNERID)) {
					// 已经设置过统一Id了
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(nav.getAttrVal(ATTRIBUTE_REFINNERID), innerId);

					} else {
						AutoPilot ap = new AutoPilot(nav);
						ap.selectAttr(ATTRIBUTE_REFINNERID);
						int attrNameIndex = ap.iterateAttr();

						xm.removeAttribute(attrNameIndex);

					}

				} else {
					if (StringUtils.isNotBlank(innerId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFINNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public void setAttribute(String innerId, String refEntityId, String refInnerId) {
		throw new RuntimeException("功能未实现");

	}

	public boolean hasAttribute(String name) throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			return VTDUtils.hasAttribute(nav, name);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getAttributeValue(String name) {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			return VTDUtils.getAttributeValue(nav, name);

		} catch (NavException e) {
			throw new RuntimeException(String.format("获取Attribute值错误：%s", name), e);

		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Returns defaultValue when the lookup yields null; unlike the one-argument form, a
	 * NavException reaches the caller.
	 */
	public String getAttributeValue(String name, String defaultValue) throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			String value = VTDUtils.getAttributeValue(nav, name);

			return value == null ? defaultValue : value;
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Generic form of the attribute setters. A non-blank value is escaped, then the attribute is
	 * updated if present, removed if present and the value is blank, or inserted if absent and the
	 * value is non-blank. Presence is checked through VTDUtils.hasAttribute.
	 */
	public void setAttributeValue(String name, String value) throws VTDException, IOException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			recoverNode();

			if (StringUtils.isNotBlank(value)) {
				value = VTDUtils.escapeChar(value);
			}

			synchronized (xm) {

				if (VTDUtils.hasAttribute(nav, name)) {

					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(nav.getAttrVal(name), value);

					} else {
						AutoPilot ap = new AutoPilot(nav);
						ap.selectAttr(name);
						int attrNameIndex = ap.iterateAttr();

						xm.removeAttribute(attrNameIndex);

					}
				} else {

					if (StringUtils.isNotBlank(value)) {
						xm.insertAttribute(String.format(" %s=\"%s\"", name, value));
					}

				}

			}

		} finally {
			node.getEntity().releaseEntityNav();
		}

	}

	public Map<String, String> getAttributes() throws PilotException, NavException {

		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();

			return VTDUtils.getAttributes(nav);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Puts the shared cursor back on the Property element. It takes and releases its own hold on
	 * the entity's nav, nested inside the caller's hold.
	 */
	protected void recoverNode() throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			nav.recoverNode(propertyIndex);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	// region 调试信息

	public String dumpFragment() {

		// Returns the XML text of the Property element through VTDUtils; navigation or IO failures
		// become an ERPException.
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();

			recoverNode();
			return VTDUtils.dumpFragment(nav);

		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!");

		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Reads the document on every call, so printing this object can throw ERPException.
	 */
	@Override
	public String toString() {
		return dumpFragment();
	}

	// endregion

}
