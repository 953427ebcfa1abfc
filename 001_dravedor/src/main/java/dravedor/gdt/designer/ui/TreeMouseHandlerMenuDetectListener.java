/*
 * On each menu request over the tree overlay Text, builds a fresh menu for the captured item
 * through the outer handler's createMenu and installs it on the Text.
 */
package dravedor.gdt.designer.ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

class TreeMouseHandlerMenuDetectListener
implements Listener {
	TreeMouseHandlerMenuDetectListener(TreeMouseHandler outer, Text text, TreeItem select) {
		this.outer = outer;
		this.changeItemText = text;
		this.select = select;
	}

	final TreeMouseHandler outer;
	private final Text changeItemText;
	private final TreeItem select;

	@Override
	public void handleEvent(Event event) {
		final Menu oldMenu = this.changeItemText.getMenu();
		final Menu layMenu = new Menu(this.changeItemText);
		outer.createMenu(select, layMenu);
		this.changeItemText.setMenu(layMenu);
		// The old menu is disposed only after the new one is set, so the Text keeps a menu
		// throughout.
		if (oldMenu != null && !oldMenu.isDisposed()) {
			oldMenu.dispose();
		}
	}
}
