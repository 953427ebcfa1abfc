package dravedor.gdt.designer.ui;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Menu action that hands the selected tree item to LayerChainPage.selectOnlineFile. Any exception is
 * shown in an error dialog instead of propagating.
 */
class TreeMouseHandlerVersionSelectListener
extends SelectionAdapter {
	TreeMouseHandlerVersionSelectListener(TreeMouseHandler outer, TreeItem select) {
		this.outer = outer;
		this.select = select;
	}

	final TreeMouseHandler outer;
	private final TreeItem select;

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			outer.page.selectOnlineFile(select);
		} catch (Exception e1) {
			MessageDialog.openError(outer.page.shell, "提示",
					ExceptionUtils.getMessage(e1));
		}
	}
}
