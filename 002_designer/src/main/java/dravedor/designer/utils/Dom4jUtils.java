/*
 * Parses XML text into its root element, turning dom4j's checked DocumentException into an
 * unchecked ERPException that keeps the parse error as its cause.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class Dom4jUtils {

	private Dom4jUtils() {
	}

	/**
	 * 解析XML文本，返回其文档的根节点
	 */
	public static Element parserElement(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException("XML解析错误", e);
		}
	}
}
