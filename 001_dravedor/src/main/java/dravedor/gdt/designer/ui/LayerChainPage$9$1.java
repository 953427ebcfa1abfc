package dravedor.gdt.designer.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Removes the overlay Text as soon as it loses focus, so it lasts only until the user clicks
 * elsewhere.
 */
class LayerChainPage$9$1
extends FocusAdapter {
	LayerChainPage$9$1(LayerChainPage$9 outer, Text text) {
		this.outer = outer;
		this.changeItemText = text;
	}

	final LayerChainPage$9 outer;
	private final Text changeItemText;

	@Override
	public void focusLost(FocusEvent focusevent) {
		changeItemText.dispose();
	}
}
