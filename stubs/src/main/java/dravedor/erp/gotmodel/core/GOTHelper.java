/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: helpers on GOT nodes.
 */
package dravedor.erp.gotmodel.core;

import org.dom4j.Element;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

public final class GOTHelper {

	private GOTHelper() {
	}

	/** The node's own Property of that name, or null. */
	public static Element getProperty(Element node, String name) {
		return GOTDom4jUtils.getProperty(node, name);
	}
}
