/*
 * Clears the chosen version state of a solution or of a single plugin, then asks the page to
 * refresh. For a solution, the online flag, target version and app user id are cleared. Every
 * child item that resolves to a plugin record also has its download plugin id, online flag and
 * target version cleared. Each changed record is told to update its bound tree item.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

class ResetListener extends SelectionAdapter {
	private final TreeItem select;
	private final String type;
	final TreeMouseHandler handler;

	ResetListener(TreeMouseHandler handler, String type, TreeItem select) {
		this.handler = handler;
		this.type = type;
		this.select = select;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (this.type.equals("app")) {
			SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(this.select.getData("id"));
			solutionLayerInfo.setOnline(null);
			solutionLayerInfo.setTargetVersion(null);
			solutionLayerInfo.setAppUserId(null);
			solutionLayerInfo.updateBindItem();

			// Child items whose id finds no plugin record in the solution are skipped.
			for (TreeItem treeItem : this.select.getItems()) {
				String pluginName = (String) treeItem.getData("id");
				SolutionPluginInfo pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
				if (pluginInfo != null) {
					pluginInfo.setDownloadPluginId(null);
					pluginInfo.setOnline(null);
					pluginInfo.setTargetVersion(null);
					pluginInfo.updateBindItem();
				}
			}

		} else if (this.type.equals("plg")) {
			String pluginName = (String) this.select.getData("id");
			String solutionName = (String) this.select.getParentItem().getData("id");
			SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(solutionName);
			SolutionPluginInfo pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
			pluginInfo.setDownloadPluginId(null);
			pluginInfo.setOnline(null);
			pluginInfo.setTargetVersion(null);
			pluginInfo.updateBindItem();
		}
		// The refresh runs after either branch, and also when the type is neither "app" nor "plg".
		this.handler.page.updateInfoRefresh();
	}
}
