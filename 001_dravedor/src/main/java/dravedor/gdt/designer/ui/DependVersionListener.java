/*
 * Opens a version-dependency dialog for the tree item the context menu was built on. The item's
 * stored ids are used to find the matching solution or plugin record in the page's solution map.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

class DependVersionListener extends SelectionAdapter {
	private final TreeItem select;
	private final String type;
	final TreeMouseHandler handler;

	DependVersionListener(TreeMouseHandler handler, String type, TreeItem select) {
		this.handler = handler;
		this.type = type;
		this.select = select;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Type "app" uses the item's "id" as the solution key. Type "plg" takes the plugin id from
		// the item and the solution id from its parent item. Any other type does nothing.
		if (this.type.equals("app")) {
			SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(this.select.getData("id"));
			DependVersionDialog dialog = new DependVersionDialog(solutionLayerInfo);
			dialog.open();
		} else if (this.type.equals("plg")) {
			String pluginName = (String) this.select.getData("id");
			String solutionName = (String) this.select.getParentItem().getData("id");
			SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(solutionName);
			SolutionPluginInfo pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
			DependVersionDialog dialog = new DependVersionDialog(pluginInfo);
			dialog.open();
		}
	}
}
