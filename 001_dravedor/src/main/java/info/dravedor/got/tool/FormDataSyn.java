// SKELETON
package info.dravedor.got.tool;

import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.ui.TreeUi;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 让所有打开的树窗口与模型保持同步。
 */
public class FormDataSyn {

	public static List<TreeUi> treeUis;

	public static TreeUi currentTreeUi;

	public static TreeUi dragTreeUi;

	public static void reset() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void stopGot() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void restoreSyn(TreeItem baseItem, TreeItem treeItem, TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void treeItemEditor(TreeItem treeItem, NodeGOT node, boolean edit, TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setInnerNodeText(TreeItem treeItem, GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void actionSyn(TreeItem parentItem, Element node, Integer index, boolean last) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void deleteTreeItem(TreeItem treeItem, boolean syn) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void deleteOneTreeItem(TreeItem treeItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setUnSave(TreeItem treeItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setSaved(TreeItem treeItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void restore(String entityId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void restore(TreeItem treeItem, GOTNode node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static TreeItem getTreeItrmByNode(GOTNode node, TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static TreeItem getTreeItrmByElement(Element node, TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static TreeItem getEntityTreeItem(String entityId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static TreeItem getTreeItemById(String innerId, TreeUi treeUi) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<String> getExpandTreeItemIds(TreeItem treeItem) {
		throw new UnsupportedOperationException("skeleton");
	}
}
