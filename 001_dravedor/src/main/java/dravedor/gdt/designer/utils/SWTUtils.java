package dravedor.gdt.designer.utils;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 按屏幕DPI缩放像素尺寸；窗口居中。
 */
public class SWTUtils {

	/**
	 * 以96 DPI为基准缩放，须在UI线程中调用
	 */
	public static int zoom(int size) {
		return Math.round(size * Display.getDefault().getDPI().x / 96f);
	}

	public static void showInScreenCenter(Shell shell) {
		Rectangle bounds = shell.getMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
	}
}
