// SKELETON
package info.dravedor.got.ui.event;

import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 树节点的动作(右键菜单和快捷键)：新窗口、新增、还原、同步、删除、方法、保存、引用。
 */
public class MouseRightMenuEvent {

	public MouseRightMenuEvent(Element element, TreeItem treeItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String formatXml(String xml) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void openNewFrom(boolean flag) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void AddHandle() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void restoreNode() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void syncNodes() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void deleteNodeCMI(boolean flag) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void methodSet() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void saveHandle(boolean flag) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void enterNodeRef() {
		throw new UnsupportedOperationException("skeleton");
	}
}
