/*
 * Shows a modal window with an indeterminate bar while the model reloads; other code finds the
 * open window through the static barExchangeLayer. ConfigComposite.reloadAfterChange skips
 * reloading while this window's shell is not disposed.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.utils.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 切换编辑范围时的加载进度窗口：打开时挡住GOT窗口的操作，主树重新加载完后由TreeUi.refreshGOTTree关闭，
 * 关闭时主树结束加载(标签、进度条、按钮、安全模式提示)。
 */
public class ProgressBarExchangeLayer {

	public static ProgressBarExchangeLayer barExchangeLayer;

	public Shell shell;

	public ProgressBarExchangeLayer(Shell parent) {
		shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText("切换编辑范围");
		shell.setLayout(new GridLayout());
		new Label(shell, SWT.NONE).setText("正在重新加载GOT模型...");
		ProgressBar bar = new ProgressBar(shell, SWT.INDETERMINATE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		shell.setSize(SWTUtils.zoom(320), SWTUtils.zoom(90));
		SWTUtils.showInScreenCenter(shell);
		// Fires however the shell is disposed, and finishes the main tree (the first entry of
		// FormDataSyn.treeUis) only when one exists.
		shell.addDisposeListener(e -> {
			if (!FormDataSyn.treeUis.isEmpty()) {
				FormDataSyn.treeUis.get(0).redrawTree();
				FormDataSyn.treeUis.get(0).afterInit();
			}
		});
		shell.open();
	}
}
