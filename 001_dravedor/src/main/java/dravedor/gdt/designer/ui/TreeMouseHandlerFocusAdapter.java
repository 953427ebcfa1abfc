/*
 * Disposes the tree overlay Text it was given as soon as that Text loses focus, so the overlay
 * goes once focus moves away.
 */
package dravedor.gdt.designer.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

class TreeMouseHandlerFocusAdapter
extends FocusAdapter {
	TreeMouseHandlerFocusAdapter(TreeMouseHandler outer, Text text) {
		this.outer = outer;
		this.changeItemText = text;
	}

	final TreeMouseHandler outer;
	private final Text changeItemText;

	@Override
	public void focusLost(FocusEvent focusevent) {
		changeItemText.dispose();
	}
}
