package dravedor.gdt.designer.ui;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Menu action that hands the selected tree item to LayerChainPage.access$16. Any exception is
 * shown in an error dialog instead of propagating.
 */
class LayerChainPage$9$4
extends SelectionAdapter {
	LayerChainPage$9$4(LayerChainPage$9 outer, TreeItem select) {
		this.outer = outer;
		this.select = select;
	}

	final LayerChainPage$9 outer;
	private final TreeItem select;

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			LayerChainPage.access$16(outer.page, select);
		} catch (Exception e1) {
			MessageDialog.openError(outer.page.shell, "提示",
					ExceptionUtils.getMessage(e1));
		}
	}
}
