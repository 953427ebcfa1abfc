/*
 * Loads SWT icons from the classpath folder "icons/" and images from "images/". Each Image method
 * opens a stream through the matching InputStream method and closes it with try-with-resources. On
 * any failure, including a missing resource, it logs a warning and returns null. The scaled
 * variant loads the icon at full size, builds a resized copy and disposes the original.
 */
package dravedor.gdt.designer.utils;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Images {

	private static Logger log = Logger.getLogger(Images.class);

	/**
	 * 获取图标
	 * 
	 * @param relativePath
	 *            相对相对路径
	 * @return 图标
	 */
	public static Image getIcon(String relativePath) {
		// A missing resource gives a null stream, which makes the Image constructor throw; the
		// catch then turns that into a null result.
		try (InputStream in = getIconInputStream(relativePath)) {
			return new Image(Display.getDefault(), in);
		} catch (Exception e) {
			log.warn(String.format("加载图标【%s】错误", relativePath), e);
		}
		return null;
	}

	/**
	 * 获取图标输入流
	 * 
	 * @param relativePath
	 *            相对相对路径
	 * @return 图标输入流
	 */
	public static InputStream getIconInputStream(String relativePath) {
		try {
			// A leading slash is removed so "/a.png" and "a.png" both resolve to "icons/a.png",
			// because ClassLoader resource names take no leading slash.
			if (relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			return Images.class.getClassLoader().getResourceAsStream("icons/" + relativePath);
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取图标输入流异常：%s", relativePath), e);
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param relativePath
	 *            相对相对路径
	 * @return 图片
	 */
	public static Image getImage(String relativePath) {
		try (InputStream in = getImageInputStream(relativePath)) {
			// Uses Display.getCurrent(), the display of the calling UI thread, whereas getIcon
			// uses Display.getDefault().
			return new Image(Display.getCurrent(), in);
		} catch (Exception e) {
			log.warn(String.format("加载图片【%s】错误", relativePath), e);
		}
		return null;
	}

	/**
	 * 获取图片输入流
	 * 
	 * @param relativePath
	 *            相对相对路径
	 * @return 图片输入流
	 */
	public static InputStream getImageInputStream(String relativePath) {
		try {
			if (relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			return Images.class.getClassLoader().getResourceAsStream("images/" + relativePath);
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取图片输入流异常：%s", relativePath), e);
		}
	}

	/**
	 * 获取图标
	 * 
	 * @param relativePath
	 *            相对相对路径
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @return 图标
	 */
	public static Image getIcon(String relativePath, int width, int height) {
		Image icon = getIcon(relativePath);
		if (icon == null) {
			return null;
		}
		try {
			// scaledTo produces exactly width by height pixels without keeping the aspect ratio;
			// the finally block disposes the unscaled icon whether or not scaling succeeds, and
			// the caller owns the returned image.
			return new Image(Display.getCurrent(), icon.getImageData().scaledTo(width, height));
		} finally {
			icon.dispose();
		}
	}

}
