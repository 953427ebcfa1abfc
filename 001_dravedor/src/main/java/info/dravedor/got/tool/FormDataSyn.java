/*
 * Keeps every open model tree in step with the model and with each other. Each TreeUi indexes its
 * items by the id stored under the item data key "id", so each operation reads that id from one
 * item and acts on the item with the same id in every registered tree. Items whose "items" data is
 * "part" have no children built yet, and insert and rebuild skip their children. The static fields
 * are shared state: reset prunes disposed trees and clears the two tree pointers, and lookups
 * given no tree use the first registered one.
 */
package info.dravedor.got.tool;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXML;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.NumCore;
import info.dravedor.got.util.TreeUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 让所有打开的树窗口与模型保持同步。treeUis中第一个是主视图的树，其余是TreeUiBean窗口的树；
 * 各树中同一节点的树节点有相同的id(见NumCore)，以此互相对应。
 */
public class FormDataSyn {

	private static Logger log = Logger.getLogger(FormDataSyn.class);

	/**
	 * actionSyn and both restore methods iterate over a copy of this list, while refresh,
	 * deleteTreeItem and setEntityStyle iterate it directly.
	 */
	public static List<TreeUi> treeUis = new ArrayList<TreeUi>();

	/** 最后点选的树 */
	public static TreeUi currentTreeUi;

	/** 最后开始拖动的树 */
	public static TreeUi dragTreeUi;

	/**
	 * 去掉已释放的树
	 */
	public static void reset() {
		// Dropping disposed trees keeps later loops over treeUis from calling into a disposed
		// Tree.
		treeUis.removeIf(treeUi -> treeUi.getTree().isDisposed());
		if (currentTreeUi != null && currentTreeUi.getTree().isDisposed()) {
			currentTreeUi = null;
		}
		if (dragTreeUi != null && dragTreeUi.getTree().isDisposed()) {
			dragTreeUi = null;
		}
	}

	/**
	 * 视图关闭时：关闭GOT窗口，释放模型(再次打开视图时重新加载)
	 */
	public static void stopGot() {
		GOTMessageDialog.colse();
		ObjectContainer.getInstance(GOTManager.class).destroy();
		log.info("GOT已停止");
	}

	/**
	 * 在treeItem中建立baseItem所对应节点的完整子树(新窗口的树)
	 */
	public static void restoreSyn(TreeItem baseItem, TreeItem treeItem, TreeUi treeUi) {
		treeUi.restoreNode(treeItem, TreeUIUtil.getCurrentElement2(baseItem), true, null);
		treeItem.setExpanded(true);
	}

	/**
	 * 在树节点上编辑节点名称(edit为false时只读，可复制)；回车或离开时提交，Esc取消
	 */
	public static void treeItemEditor(TreeItem treeItem, NodeGOT node, boolean edit, TreeUi treeUi) {
		TreeEditor editor = new TreeEditor(treeUi.getTree());
		editor.grabHorizontal = true;
		Text text = new Text(treeUi.getTree(), edit ? SWT.BORDER : SWT.BORDER | SWT.READ_ONLY);
		String oldName = node.xml.attributeValue("name");
		// Falls back to the item's label when the node XML has no name attribute, and in that case
		// nothing is written back, because the commit requires oldName.
		text.setText(oldName == null ? treeItem.getText() : oldName);
		editor.setEditor(text, treeItem);
		text.selectAll();
		text.setFocus();
		// The done flag makes the commit run at most once: Enter disposes the Text, which can also
		// fire FocusOut, and Esc sets it so that the focus loss on disposal does not commit.
		boolean[] done = new boolean[1];
		Runnable commit = () -> {
			if (done[0]) {
				return;
			}
			done[0] = true;
			String newName = text.getText().trim();
			text.dispose();
			editor.dispose();
			// Writes only a real change: the editor is editable, the node had a name, and the
			// trimmed new name is not blank and differs from the old one.
			if (edit && oldName != null && StringUtils.isNotBlank(newName) && !newName.equals(oldName)) {
				node.xml.addAttribute("name", newName);
				// doAfterNameModified is called after the attribute already holds the new name;
				// then the entity is stored in GotXmlDto and the item is rebuilt in all trees.
				node.doAfterNameModified(oldName);
				GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(node.xml));
				restore(treeItem, null);
				TreeOperationInfo.addInfo("重命名：" + oldName + " -> " + newName);
			}
		};
		text.addListener(SWT.DefaultSelection, e -> commit.run());
		text.addListener(SWT.FocusOut, e -> commit.run());
		text.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE && !done[0]) {
				done[0] = true;
				text.dispose();
				editor.dispose();
			}
		});
	}

	/**
	 * 按节点(与node同属一个实体时在node的实体中找)刷新树节点的文字，使其跟随"前缀""文本"开关
	 */
	public static void setInnerNodeText(TreeItem treeItem, GOTNode node) {
		GOTNode current = TreeUIUtil.getCurrentNode(node, treeItem);
		if (current != null) {
			String text = LoadXML.nodeText(current);
			// Nothing changes when getCurrentNode finds no node, and a blank text falls back to
			// the node type.
			treeItem.setText(StringUtils.isBlank(text) ? current.getNodeType() : text);
		}
	}

	/**
	 * 新节点node已插入parentItem对应的节点后，在各树的该节点下(index处，null为最后)加入它的树节点；
	 * 尚未展开加载的节点不加，展开时从模型建立。last为一批中的最后一个：展开父节点并重画标签
	 */
	public static void actionSyn(TreeItem parentItem, Element node, Integer index, boolean last) {
		// The parent's id finds the matching parent in each tree; a tree is skipped if it lacks
		// that parent, if the parent is disposed, or if the parent's children are not built yet.
		Object parentId = parentItem.getData("id");
		for (TreeUi treeUi : new ArrayList<TreeUi>(treeUis)) {
			TreeItem parent = treeUi.itemsMap.get(parentId);
			if (parent == null || parent.isDisposed() || "part".equals(parent.getData("items"))) {
				continue;
			}
			// A null index or one past the end appends; e.g. index 5 under a parent with 3
			// children adds at the end instead of failing in SWT.
			TreeItem item = index == null || index > parent.getItemCount() ? new TreeItem(parent, SWT.NONE)
					: new TreeItem(parent, SWT.NONE, index);
			treeUi.restoreNode(item, node, true, null);
			// Expanding and redrawing only for the last node means a batch is expanded and redrawn
			// once per tree.
			if (last) {
				parent.setExpanded(true);
				treeUi.redrawTree();
			}
		}
	}

	/**
	 * 主菜单拖动排序后：按menusItem(Menus分组)下的顺序保存当前编辑范围的主菜单顺序(MainMenu.xml)
	 */
	public static void saveMenuOrder(TreeItem menusItem) {
		List<String> menuOrder = new ArrayList<String>();
		for (TreeItem menu : menusItem.getItems()) {
			menuOrder.add(String.valueOf(menu.getData("elementEntityId")));
		}
		LoadXmlCore.gotServices.saveMenuOrder(menuOrder);
	}

	/**
	 * 从所有树中删除treeItem对应的树节点；syn为true时先把所属实体标为未保存
	 */
	public static void deleteTreeItem(TreeItem treeItem, boolean syn) {
		if (treeItem == null || treeItem.isDisposed()) {
			return;
		}
		// The entity is marked unsaved before anything is disposed, because setEntityStyle reads
		// elementEntityId from treeItem.
		if (syn) {
			setUnSave(treeItem);
		}
		Object id = treeItem.getData("id");
		// Each tree's matching item is unmapped and disposed; treeItem is itself one of them when
		// it belongs to a registered tree, so the final dispose only covers an item outside all
		// trees.
		for (TreeUi treeUi : treeUis) {
			TreeItem item = treeUi.itemsMap.get(id);
			if (item != null && !item.isDisposed()) {
				treeUi.cleanMaps(item);
				treeUi.itemsMap.remove(id);
				item.dispose();
			}
		}
		if (!treeItem.isDisposed()) {
			treeItem.dispose();
		}
	}

	public static void deleteOneTreeItem(TreeItem treeItem) {
		deleteTreeItem(treeItem, false);
	}

	/**
	 * 所有树中treeItem所属实体显示为未保存(红色)
	 */
	public static void setUnSave(TreeItem treeItem) {
		setEntityStyle(treeItem, true);
	}

	public static void setSaved(TreeItem treeItem) {
		setEntityStyle(treeItem, false);
	}

	private static void setEntityStyle(TreeItem treeItem, boolean unsaved) {
		if (treeItem == null || treeItem.isDisposed()) {
			return;
		}
		// Any item inside an entity carries that entity's id, so the colour goes on the entity's
		// top item; a null foreground restores the default colour.
		Object entityId = treeItem.getData("elementEntityId");
		for (TreeUi treeUi : treeUis) {
			TreeItem entityItem = treeUi.itemsMap.get(entityId);
			if (entityItem != null && !entityItem.isDisposed()) {
				entityItem.setForeground(unsaved ? entityItem.getDisplay().getSystemColor(SWT.COLOR_RED) : null);
			}
		}
		ConfigComposite.configComposite.setUnsavedText();
	}

	/**
	 * 所有树中按模型(含未保存的修改)重建实体
	 */
	public static void restore(String entityId) {
		// The entity is fetched once from the model and rebuilt into each tree's entity item;
		// trees without one are skipped inside restoreItem.
		GOTNode entity = GotXmlDto.getInstance().getEntityById(entityId);
		for (TreeUi treeUi : new ArrayList<TreeUi>(treeUis)) {
			restoreItem(treeUi, treeUi.itemsMap.get(entityId), entity);
		}
	}

	/**
	 * 所有树中按模型就地刷新实体及其下已建立的树节点(保存后结构不变：树节点不重建，选中的树节点仍可用)
	 */
	public static void refresh(String entityId) {
		for (TreeUi treeUi : treeUis) {
			refreshItem(treeUi, treeUi.itemsMap.get(entityId), null);
		}
	}

	private static void refreshItem(TreeUi treeUi, TreeItem item, GOTNode parent) {
		// Walks only items already built: each child is resolved against its parent's node, and
		// recursion stops where getCurrentNode finds nothing.
		GOTNode node = item == null || item.isDisposed() ? null : TreeUIUtil.getCurrentNode(parent, item);
		if (node != null) {
			treeUi.restoreNode(item, node, false, null);
			for (TreeItem child : item.getItems()) {
				refreshItem(treeUi, child, node);
			}
		}
	}

	/**
	 * 所有树中按模型重建treeItem对应的节点(node为null时取treeItem的节点)
	 */
	public static void restore(TreeItem treeItem, GOTNode node) {
		if (treeItem == null || treeItem.isDisposed()) {
			return;
		}
		// Resolved once from treeItem and applied to the item with the same id in every tree.
		GOTNode current = node != null ? node : TreeUIUtil.getCurrentElement2(treeItem);
		Object id = treeItem.getData("id");
		for (TreeUi treeUi : new ArrayList<TreeUi>(treeUis)) {
			restoreItem(treeUi, treeUi.itemsMap.get(id), current);
		}
	}

	// 未展开加载的实体只刷新自身，展开时再从模型建立子节点
	private static void restoreItem(TreeUi treeUi, TreeItem item, GOTNode node) {
		if (item == null || item.isDisposed() || node == null) {
			return;
		}
		// For a loaded item, the maps under it are cleared and the ids of its currently expanded
		// items are passed on; a part-loaded item gets neither.
		boolean loaded = !"part".equals(item.getData("items"));
		if (loaded) {
			treeUi.cleanMaps(item);
		}
		treeUi.restoreNode(item, node, loaded, loaded ? getExpandTreeItemIds(item) : null);
	}

	/**
	 * 在treeUi(null为主树)中找节点的树节点；节点所属实体尚未展开加载时先加载
	 */
	public static TreeItem getTreeItrmByNode(GOTNode node, TreeUi treeUi) {
		if (node == null) {
			return null;
		}
		// NumCore gives the node's item id, and the entity id locates the entity item to load if
		// the node's item is not built yet.
		return getTreeItem(treeUi, NumCore.getTreeItemId(node), node.getEntity().getId());
	}

	public static TreeItem getTreeItrmByElement(Element node, TreeUi treeUi) {
		if (node == null) {
			return null;
		}
		// Climbs to the root element, which is taken as the entity and identified by its id
		// attribute.
		Element entity = node;
		while (entity.getParent() != null) {
			entity = entity.getParent();
		}
		return getTreeItem(treeUi, NumCore.getTreeItemId(entity, node), entity.attributeValue("id"));
	}

	private static TreeItem getTreeItem(TreeUi treeUi, String id, String entityId) {
		// A null treeUi means the first registered tree, and with none registered the result is
		// null.
		TreeUi ui = treeUi != null ? treeUi : treeUis.isEmpty() ? null : treeUis.get(0);
		if (ui == null) {
			return null;
		}
		TreeItem item = ui.itemsMap.get(id);
		TreeItem entityItem = ui.itemsMap.get(entityId);
		// If the item is missing but its entity item exists, the entity's children are loaded once
		// and the lookup is repeated, which finds nodes inside entities not yet expanded.
		if (item == null && entityItem != null && !entityItem.isDisposed()) {
			ui.loadChildItem(entityItem);
			item = ui.itemsMap.get(id);
		}
		return item == null || item.isDisposed() ? null : item;
	}

	/**
	 * 主树中实体的树节点
	 */
	public static TreeItem getEntityTreeItem(String entityId) {
		// Entity items are keyed by the entity id itself, so the same id serves as both item id
		// and entity id.
		return getTreeItem(null, entityId, entityId);
	}

	/**
	 * treeUi中节点id为innerId的树节点
	 */
	public static TreeItem getTreeItemById(String innerId, TreeUi treeUi) {
		// Linear scan over all mapped items matching elementId rather than the tree id; the first
		// non-disposed match wins.
		for (TreeItem item : treeUi.itemsMap.values()) {
			if (!item.isDisposed() && innerId.equals(item.getData("elementId"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * treeItem及其下展开的树节点的id
	 */
	public static List<String> getExpandTreeItemIds(TreeItem treeItem) {
		List<String> ids = new ArrayList<String>();
		// Collects depth-first, each parent before its children; children of collapsed items are
		// still searched, so an expanded item under a collapsed one is included.
		if (treeItem.getExpanded() && treeItem.getData("id") != null) {
			ids.add(treeItem.getData("id").toString());
		}
		for (TreeItem child : treeItem.getItems()) {
			ids.addAll(getExpandTreeItemIds(child));
		}
		return ids;
	}
}
