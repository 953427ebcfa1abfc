// SKELETON
package dravedor.gdt.util;

/**
 * 工作空间"自动构建"开关。
 */
public class EclipsePluginUtils {

	public static boolean isAutomaticallyBuild() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void disableAutomaticallyBuild() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void enableAutomaticallyBuild() {
		throw new UnsupportedOperationException("skeleton");
	}
}
