// SKELETON
package info.dravedor.got.ui.event;

import info.dravedor.got.ui.TreeUi;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * 树的鼠标监听：建立右键菜单，记下最后的鼠标事件(拖放时的修饰键)。
 */
public class TreeMouseRigthMenuEvent extends MouseAdapter {

	public MouseEvent dragEvent;

	public TreeMouseRigthMenuEvent(TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}
}
