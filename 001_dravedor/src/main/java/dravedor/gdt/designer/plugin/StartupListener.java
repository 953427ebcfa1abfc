/*
 * Runs at workbench startup and sets SWT auto-scaling. It then, on the UI thread, attaches a
 * PerspectiveListener to the active window and shows the views if the GOT perspective is already
 * open. Finally it registers a NotificationClient with the JDT service.
 */
package dravedor.gdt.designer.plugin;

import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.handler.NotificationClient;
import dravedor.gdt.osgi.JDTService;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class StartupListener implements IStartup {
	private static Logger log = Logger.getLogger(StartupListener.class);

	@Override
	public void earlyStartup() {
		log.info(this.getClass().getName() + " earlyStartup");

		// 使用精确的自动缩放
		System.setProperty("swt.autoScale", "exact");

		// earlyStartup runs outside the UI thread, so access to the window and page is queued to
		// the display thread.
		Display.getDefault().asyncExec(() -> {
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				window.addPerspectiveListener(new PerspectiveListener());

				IWorkbenchPage plat = window.getActivePage();
				IPerspectiveDescriptor perspectiveDesc = plat.getPerspective();
				if(GOTPerspective.ID.equals(perspectiveDesc.getId())) {
					try {
						plat.showView(GOTView.ID);
						plat.showView("org.eclipse.ui.console.ConsoleView");
						plat.setPartState(plat.getActivePartReference(), IWorkbenchPage.STATE_RESTORED);
					} catch (PartInitException e1) {
						log.error("初始化显示GOT视图错误", e1);
					}
				}
			} catch (Exception e) {
				log.error("GOTPlugin启动错误", e);
			}
		});

		// Registration runs immediately, without waiting for the queued UI block; a failure is
		// logged and leaves no listener registered.
		try {
			JDTService server = JDTHandler.getServer();
			server.registerListener(new NotificationClient());
		}catch (Exception e) {
			log.error("初始化JDT监听失败", e);
		}
	}
}
