/*
 * Supplies tree icons from one static cache keyed by name. drawImgDef loads key.png through Images
 * once and falls back to the Default icon. drawImg puts a dark blue dot on a copy of that icon
 * when a node's modified layer is set and differs from its created layer. GOTNode callers and
 * dom4j Element callers both reach the same private three-argument method, so the two node forms
 * share cached images.
 */
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.Images;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * 树节点图标：按名称取默认图标(icons/名称.png，没有时为Default.png)，或按节点合成图标：
 * 修改层不是创建层的节点在图标右下角加一个标记。图标缓存，不释放。
 */
public class ComposeIMG {

	/**
	 * Entries are never disposed. The "#modified" suffix keeps overlay copies apart from base
	 * icons of the same type.
	 */
	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static Image drawImgDef(String key) {
		Image image = images.get(key);
		if (image == null) {
			InputStream in = Images.getIconInputStream(key + ".png");
			if (in == null) {
				// Recursing with "Default" gives one level of fallback. If Default.png itself is
				// missing the result is null, and drawImg passes that null through unchanged.
				return "Default".equals(key) ? null : drawImgDef("Default");
			}
			try (InputStream s = in) {
				image = new Image(Display.getDefault(), s);
			} catch (IOException e) {
				// closing the stream failed; the image is already built
			}
			images.put(key, image);
		}
		return image;
	}

	public static Image drawImgDef(GOTNode node) {
		return drawImgDef(node.getNodeType());
	}

	public static Image drawImg(GOTNode node) {
		return drawImg(node.getNodeType(), node.getCreatedLayer(), node.getModifiedLayer());
	}

	public static Image drawImg(Element node) {
		return drawImg(node.getName(), node.attributeValue("createdLayer"), node.attributeValue("modifiedLayer"));
	}

	private static Image drawImg(String nodeType, String createdLayer, String modifiedLayer) {
		Image base = drawImgDef(nodeType);
		// An unset modifiedLayer or equal layers means no overlay; Objects.equals also treats two
		// null layers as equal.
		if (base == null || modifiedLayer == null || Objects.equals(createdLayer, modifiedLayer)) {
			return base;
		}
		String key = nodeType + "#modified";
		Image image = images.get(key);
		if (image == null) {
			image = new Image(base.getDevice(), base, SWT.IMAGE_COPY);
			GC gc = new GC(image);
			gc.setBackground(base.getDevice().getSystemColor(SWT.COLOR_DARK_BLUE));
			int size = image.getBounds().width;
			// For a 16-pixel icon the 6x6 dot starts at 9,9, one pixel from the right and bottom
			// edges; the width is used for both axes.
			gc.fillOval(size - 7, size - 7, 6, 6);
			gc.dispose();
			images.put(key, image);
		}
		return image;
	}
}
