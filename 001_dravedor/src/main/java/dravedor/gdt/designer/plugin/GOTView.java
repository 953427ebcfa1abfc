/*
 * Main view of the designer perspective. On creation it loads three button flags from the plugin
 * preference store into static GOTUtil fields, builds the config composite, opens the designer
 * console, publishes itself in static fields and turns off workbench key filtering. On dispose it
 * writes the flags back as "true"/"false" strings, clears the form sync tree list, marks itself
 * closed, and stops the sync only while the designer server is started.
 */
package dravedor.gdt.designer.plugin;

import dravedor.designer.core.DesignerServer;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.util.GOTUtil;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.part.ViewPart;

public class GOTView extends ViewPart {
	public final static String ID = "got.actions.MainViewGreatBear";
	/**
	 * True between dispose and the next createPartControl.
	 */
	public static boolean colsed = false;

	public static GOTView bear = null;

	@Override
	public void createPartControl(Composite parent) {
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);

		IPreferenceStore preferenceStore = GOTPlugin.getDefault().getPreferenceStore();

		if(preferenceStore.getString("button_label") != null) {
			// Any stored value other than the exact string "true" sets the flag to false.
			if (preferenceStore.getString("button_label").equals("true")) {
				GOTUtil.button_label = true;
			} else {
				GOTUtil.button_label = false;
			}
		}
		if(preferenceStore.getString("button_pre") != null) {
			if (preferenceStore.getString("button_pre").equals("true")) {
				GOTUtil.button_pre = true;
			} else {
				GOTUtil.button_pre = false;
			}
		}

		if(preferenceStore.getString("button_text") != null) {
			if (preferenceStore.getString("button_text").equals("true")) {
				GOTUtil.button_text = true;
			} else {
				GOTUtil.button_text = false;
			}
		}

		ConfigComposite config = new ConfigComposite(parent, SWT.BORDER);
		DesignerConsoleFactory.showConsole();

		bear = this;
		colsed = false;

		//停用键绑定过滤
		IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		// Key filtering stays off while this view is shown; PerspectiveListener turns it back on
		// when another perspective is activated.
		bindingService.setKeyFilterEnabled(false);
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		IPreferenceStore preferenceStore = GOTPlugin.getDefault().getPreferenceStore();

		preferenceStore.putValue("button_label",String.valueOf(GOTUtil.button_label));
		preferenceStore.putValue("button_pre",String.valueOf(GOTUtil.button_pre));
		preferenceStore.putValue("button_text",String.valueOf(GOTUtil.button_text));

		FormDataSyn.treeUis.clear();
		// Set before the sync is stopped so the closed state is visible while it shuts down.
		colsed = true;
		if(DesignerServer.getState() == DesignerServer.State.STARTED) {
			FormDataSyn.stopGot();
		}
		super.dispose();
	}
}
