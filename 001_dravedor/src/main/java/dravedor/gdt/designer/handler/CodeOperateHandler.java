// SKELETON
package dravedor.gdt.designer.handler;

import java.util.List;
import java.util.Map;

/**
 * 层的Java类(LayerProject)中节点类方法的查询、覆盖、编辑和删除。
 */
public class CodeOperateHandler {

	public static List<Map<String, String>> getMethodsImplemented(String classId) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<Map<String, String>> getMethodsCanbeOverride(String classId) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes, String javadoc) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void editMethod(String classId, String methodName, String parameterTypes) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean deleteMethod(String classId, String methodName, String parameterTypes) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}
}
