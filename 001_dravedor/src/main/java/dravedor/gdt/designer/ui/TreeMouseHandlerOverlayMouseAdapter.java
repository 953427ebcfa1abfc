/*
 * Mouse listener for the read-only Text laid over a solution tree item. A double-click, or a
 * release within 500 ms of the outer handler's lastSelectTime, opens version selection through
 * page.selectOnlineFile, and a right release rebuilds the overlay's menu through the outer
 * handler's createMenu. Opening happens only when the item's solution or plugin is deployed as
 * Package.
 */
package dravedor.gdt.designer.ui;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

class TreeMouseHandlerOverlayMouseAdapter
extends MouseAdapter {
	TreeMouseHandlerOverlayMouseAdapter(TreeMouseHandler outer, Boolean[] selectFirst, TreeItem select,
			Text text, TreeItem item) {
		this.outer = outer;
		this.selectFirst = selectFirst;
		this.select = select;
		this.changeItemText = text;
		this.item = item;
	}

	final TreeMouseHandler outer;
	private final Boolean[] selectFirst;
	private final TreeItem select;
	private final Text changeItemText;
	private final TreeItem item;

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		this.open();
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// The flag array comes from the creator, so clearing it here is seen by every holder of
		// that array; only the first release is skipped.
		if (this.selectFirst[0]) {
			this.selectFirst[0] = false;
			return;
		}
		// Example: a release 300 ms after lastSelectTime opens, one at 700 ms does not; the
		// right-button menu is rebuilt either way.
		long time = System.currentTimeMillis() - outer.lastSelectTime;
		if (time < 500) {
			this.open();
		}

		if (e.button == 3 && this.select != null) {
			final Menu oldMenu = this.changeItemText.getMenu();
			final Menu layMenu = new Menu(this.changeItemText);
			outer.createMenu(select, layMenu);
			this.changeItemText.setMenu(layMenu);
			if (oldMenu != null && !oldMenu.isDisposed()) {
				oldMenu.dispose();
			}
		}
	}

	private void open() {
		boolean onlyView = false;
		String type = (String) this.item.getData("type");
		// For "app" the item's id keys page.solutionInfos directly; for "plg" the plugin is looked
		// up inside the solution named by the parent item's id. Other types, or missing infos,
		// leave onlyView false.
		if (type.equals("app")) {
			SolutionLayerInfo solutionLayerInfo = (SolutionLayerInfo) outer.page.solutionInfos
					.get(item.getData("id"));
			if (solutionLayerInfo != null && solutionLayerInfo.getDeploymentMode().equals(
					SolutionDeploymentMode.Package)) {
				onlyView = true;
			}
		} else if (type.equals("plg")) {
			String pluginName = (String) this.item.getData("id");
			String solutionName = (String) this.item.getParentItem().getData("id");
			SolutionLayerInfo solutionLayerInfo = (SolutionLayerInfo) outer.page.solutionInfos
					.get(solutionName);
			SolutionPluginInfo pluginInfo = null;
			if (solutionLayerInfo != null) {
				pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
			}

			if (pluginInfo != null
					&& pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package)) {
				onlyView = true;
			}
		}

		if (onlyView) {
			try {
				outer.page.selectOnlineFile(this.item);
			} catch (Exception e1) {
				MessageDialog.openError(outer.page.shell, "提示",
						ExceptionUtils.getMessage(e1));
			}
		}
	}
}
