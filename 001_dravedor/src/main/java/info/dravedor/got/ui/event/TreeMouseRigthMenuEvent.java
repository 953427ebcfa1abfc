/*
 * Listens for mouse presses on one tree. It stores the last press for drag handling and toggles
 * items in the controller's Ctrl selection list. On a right click it rebuilds a popup menu from
 * the clicked element's context menu definition. Each menu item passes its func name through run
 * to the matching MouseRightMenuEvent action or dialog. Errors from an action are logged and shown
 * in a dialog instead of being thrown.
 */
package info.dravedor.got.ui.event;

import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.EnterNodeResetFormDataSource;
import info.dravedor.got.tool.PromoteSyncDialog;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.TreeUIUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 树的鼠标监听：记下最后的鼠标事件(拖放时的修饰键)和Ctrl多选的点选顺序；右键时按节点的右键菜单定义
 * (NodeGOT.getContextMenu的menuitem，func和label)建立菜单，各func与树的快捷键做同样的事。
 */
@SuppressWarnings("unchecked")
public class TreeMouseRigthMenuEvent extends MouseAdapter {

	private static Logger log = Logger.getLogger(TreeMouseRigthMenuEvent.class);

	public MouseEvent dragEvent;

	private final TreeUi treeUi;

	private Menu menu;

	public TreeMouseRigthMenuEvent(TreeUi treeUi) {
		this.treeUi = treeUi;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		dragEvent = e;
		Tree tree = treeUi.getTree();
		TreeItem item = tree.getItem(new Point(e.x, e.y));
		// In SWT, MOD1 is Ctrl on most platforms and Command on macOS.
		treeUi.ctrl = (e.stateMask & SWT.MOD1) != 0;
		// remove returns false when the item was not listed. A Ctrl click therefore adds an
		// unlisted item at the end and removes a listed one, which keeps the order of clicks.
		if (treeUi.ctrl && item != null && !treeUi.selects.remove(item)) {
			treeUi.selects.add(item);
		}
		// "loading..."占位节点没有节点名
		if (e.button == 3 && item != null && item.getData("elementName") != null) {
			showMenu(tree, item);
		}
	}

	private void showMenu(Tree tree, TreeItem item) {
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		if (element == null) {
			return;
		}
		// The previous menu is disposed before a new one is built, so this listener keeps at most
		// one popup.
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		menu = new Menu(tree);
		for (Element menuitem : (List<Element>) NodeGOT.getContextMenu(element).selectNodes("./menuitem")) {
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(menuitem.attributeValue("label"));
			String func = menuitem.attributeValue("func");
			menuItem.addListener(SWT.Selection, e -> {
				try {
					// 删除、恢复新实体后树节点已释放
					String text = item.getText();
					run(func, element, item);
					TreeOperationInfo.addInfo(menuitem.attributeValue("label") + "：" + text);
				} catch (Exception ex) {
					log.error("右键菜单" + func + "出错", ex);
					GOTMessageDialog.alert(ex);
				}
			});
		}
		menu.setVisible(true);
	}

	private void run(String func, Element element, TreeItem item) {
		// A func with no matching case only logs a warning. A null func makes the switch throw,
		// and the menu listener catches that.
		switch (func) {
		case "newWindow":
			new MouseRightMenuEvent(element, item).openNewFrom(false);
			break;
		case "new":
			new MouseRightMenuEvent(element, item).AddHandle();
			break;
		case "restore":
			new MouseRightMenuEvent(element, item).restoreNode();
			break;
		case "sync":
			new MouseRightMenuEvent(element, item).syncNodes();
			break;
		case "delete":
			new MouseRightMenuEvent(element, item).deleteNodeCMI(true);
			break;
		case "method":
			new MouseRightMenuEvent(element, item).methodSet();
			break;
		case "quote":
			new MouseRightMenuEvent(element, item).enterNodeRef();
			break;
		case "save":
			new MouseRightMenuEvent(element, item).saveHandle(true);
			break;
		case "promoteSync":
			// The dialog is opened for the entity that owns the item's node, not for the node
			// itself.
			new PromoteSyncDialog(TreeUIUtil.getCurrentElement2(item).getEntity()).open();
			break;
		case "resetItems":
			// 使用该数据源的窗体项
			List<Element> formItems = element.getDocument().getRootElement().selectNodes(String.format(
					".//FormItem[Properties/Property[Name='DataSource' and @innerid='%s']]", element.attributeValue("id")));
			new EnterNodeResetFormDataSource(GOTMessageDialog.shell, SWT.DIALOG_TRIM | SWT.RESIZE, formItems, element).open();
			break;
		default:
			log.warn("未知的右键菜单功能：" + func);
		}
	}
}
