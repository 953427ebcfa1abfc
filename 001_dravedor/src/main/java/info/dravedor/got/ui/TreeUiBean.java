// SKELETON
package info.dravedor.got.ui;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 在新窗口中打开一个实体的树。
 */
public class TreeUiBean {

	public Tree tree;

	public Table table;

	public TreeUi treeUip;

	public TreeUiBean(TreeItem item, boolean flag) {
		throw new UnsupportedOperationException("skeleton");
	}
}
