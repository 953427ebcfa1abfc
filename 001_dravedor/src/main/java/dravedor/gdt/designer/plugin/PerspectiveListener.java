/*
 * Switches designer-wide state whenever a perspective is activated in the workbench window.
 * Entering the GOT perspective shows the main and console views, restores the active part,
 * disables key filtering, shows the message dialog shells, queues a config reload and clears the
 * first tree's selection. Entering any other perspective re-enables key filtering and hides those
 * shells.
 */
package dravedor.gdt.designer.plugin;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

class PerspectiveListener implements IPerspectiveListener {
	private static Logger log = Logger.getLogger(PerspectiveListener.class);

	@Override
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (page == null) {
			return;
		}
		log.debug(this.getClass().getName() + " perspectiveActivated");
		if (GOTPerspective.ID.equals(page.getPerspective().getId())) {
			try {
				page.showView(GOTView.ID);
				page.showView("org.eclipse.ui.console.ConsoleView");
				// The active part reference can be null, and restoring is skipped in that case.
				if(page.getActivePartReference() != null) {
					page.setPartState(page.getActivePartReference(), IWorkbenchPage.STATE_RESTORED);
				}
			} catch (PartInitException e1) {
				log.warn("显示GOT视图错误", e1);
			}
			//停用键绑定过滤
			IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			bindingService.setKeyFilterEnabled(false);
			GOTMessageDialog.showShells();

			//重新加载配置界面
			if(ConfigComposite.configComposite != null) {
				// The reload is queued with asyncExec, so it runs after the activation event has
				// finished.
				Display.getCurrent().asyncExec(() -> {
					ConfigComposite.configComposite.reloadAfterChange();
				});
			}

			// 清空选中
			if(!FormDataSyn.treeUis.isEmpty()){
				// Only the first tree UI in the list is deselected.
				TreeUi treeUi = FormDataSyn.treeUis.get(0);
				Tree tree = treeUi.getTree();
				tree.deselectAll();
			}
		} else {
			// 启用键绑定过滤
			IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			bindingService.setKeyFilterEnabled(true);
			GOTMessageDialog.hideShells();
		}
	}
	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
	}
}
