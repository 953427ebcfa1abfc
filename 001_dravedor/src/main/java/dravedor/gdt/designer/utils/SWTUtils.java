/*
 * Static SWT helpers that scale pixel sizes by screen DPI, centre a shell on its monitor, and
 * cache fonts by FontData.
 */
package dravedor.gdt.designer.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 按屏幕DPI缩放像素尺寸；窗口居中；共用的字体。
 */
public class SWTUtils {

	private static final Map<FontData, Font> FONTS = new HashMap<FontData, Font>();

	/**
	 * 以96 DPI为基准缩放，须在UI线程中调用
	 */
	public static int zoom(int size) {
		// Example: at 144 DPI, zoom(200) = round(200 * 144 / 96) = 300.
		return Math.round(size * Display.getDefault().getDPI().x / 96f);
	}

	public static void showInScreenCenter(Shell shell) {
		Rectangle bounds = shell.getMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// The monitor origin is added so the shell is centred on its own monitor, including
		// secondary screens.
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
	}

	/**
	 * 同一FontData共用一个字体(行的常规/加粗字体)，不随控件释放，须在UI线程中调用
	 */
	public static Font getFont(FontData fontData) {
		Font font = FONTS.get(fontData);
		// A cached font that has been disposed is replaced, so the map never hands out a dead
		// font.
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getCurrent(), fontData);
			FONTS.put(fontData, font);
		}
		return font;
	}
}
