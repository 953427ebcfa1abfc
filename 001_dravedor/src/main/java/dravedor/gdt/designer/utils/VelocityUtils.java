// SKELETON
package dravedor.gdt.designer.utils;

import java.util.Map;

/**
 * 用类路径上的Velocity模板生成文本。
 */
public class VelocityUtils {

	public static String generateForClasspath(String classpathResource, Map<String, Object> params) {
		throw new UnsupportedOperationException("skeleton");
	}
}
