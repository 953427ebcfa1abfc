/*
 * Handles messages from the JDT service and reacts only to "LayerChange". It marks the shared
 * config composite as changed, and reloads it at once only when the active page shows the GOT
 * perspective.
 */
package dravedor.gdt.designer.handler;

import dravedor.gdt.osgi.interfaces.INotificationListener;

import info.dravedor.got.ui.ConfigComposite;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NotificationClient implements INotificationListener{
	// Called for notifications from the JDT service; reacts to layer changes.
	public void onNotification(String msg) {
		if("LayerChange".equals(msg)) {
			if(ConfigComposite.configComposite != null) {
				ConfigComposite.configComposite.setLayerChange();
				IWorkbenchWindow window = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow();
				IWorkbenchPage plat = window.getActivePage();
				IPerspectiveDescriptor perspectiveDesc = plat.getPerspective();
				// Outside that perspective only the flag is set, and PerspectiveListener reloads
				// the composite when the perspective is activated again.
				if("got.actions.GOTPerspectives".equals(perspectiveDesc.getId())) {
					ConfigComposite.configComposite.reloadAfterChange();
				}
			}
		}
	}
}
