/*
 * Builds a standalone shell with a tree on the left and a property table on the right. It then
 * registers the tree's controller and the shell in shared static lists. The dispose listener
 * undoes the controller registration, so a closed window drops out of synchronization and stops
 * being the current tree.
 */
package info.dravedor.got.ui;

import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 在新窗口中打开一个节点的树(含全部子节点)和它的属性表；flag为true时改为打开全部未保存的实体。
 * 窗口的树加入FormDataSyn.treeUis，关闭时移除。
 */
public class TreeUiBean {

	public Tree tree;

	public Table table;

	public TreeUi treeUip;

	public TreeUiBean(TreeItem item, boolean flag) {
		Shell shell = new Shell(GOTMessageDialog.shell, SWT.SHELL_TRIM);
		// With flag false, the title is the item's text, or empty when the item is null or already
		// disposed.
		shell.setText(flag ? "未保存" : item == null || item.isDisposed() ? "" : item.getText());
		shell.setLayout(new FillLayout());
		SashForm sashForm = new SashForm(shell, SWT.HORIZONTAL);
		tree = new Tree(sashForm, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table = ConfigComposite.createPropertyTable(sashForm);
		// The tree takes three fifths of the width and the table two fifths.
		sashForm.setWeights(new int[] { 3, 2 });
		treeUip = flag ? new TreeUi(tree, table) : new TreeUi(tree, table, item);
		// This back-reference lets the controller reach its window's widgets.
		treeUip.treeUiBean = this;
		FormDataSyn.treeUis.add(treeUip);
		GOTMessageDialog.shells.add(shell);
		shell.addDisposeListener(e -> {
			FormDataSyn.treeUis.remove(treeUip);
			if (FormDataSyn.currentTreeUi == treeUip) {
				FormDataSyn.currentTreeUi = null;
			}
		});
		shell.setSize(SWTUtils.zoom(900), SWTUtils.zoom(600));
		SWTUtils.showInScreenCenter(shell);
		shell.open();
	}
}
