/*
 * Builds the failure strings that services return: FALSE gives the plain form, and ERROR gives a
 * serialized Error element.
 */
package dravedor.designer.utils;

import org.dom4j.DocumentHelper;

/**
 * 服务返回值：成功为"true"，失败为FALSE，保存类操作的错误为Error节点
 */
public final class ProjectConst {

	private ProjectConst() {
	}

	public static String ERROR(String message) {
		// String.valueOf turns a null message into the text "null".
		return DocumentHelper.createElement("Error").addText(String.valueOf(message)).asXML();
	}

	public static String FALSE(String message) {
		return "false:" + message;
	}
}
