// SKELETON
package dravedor.gdt.designer.utils;

import org.eclipse.swt.widgets.Shell;

/**
 * 按屏幕DPI缩放像素尺寸；窗口居中。
 */
public class SWTUtils {

	public static int zoom(int size) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void showInScreenCenter(Shell shell) {
		throw new UnsupportedOperationException("skeleton");
	}
}
