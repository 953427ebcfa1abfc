// SKELETON
package info.dravedor.got.util;

import dravedor.gdt.designer.service.node.GOTNode;

import org.dom4j.Element;
import org.eclipse.swt.graphics.Image;

/**
 * 树节点图标：按名称取默认图标，或按节点合成图标。
 */
public class ComposeIMG {

	public static Image drawImgDef(String key) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Image drawImgDef(GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Image drawImg(GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Image drawImg(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}
}
