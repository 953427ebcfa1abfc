/*
 * Builds the initial layout of the perspective with ID "got.actions.GOTPerspectives". The editor
 * area is hidden, the main view fills the window and the console view sits in a folder below it,
 * and then the dialog, form sync and console viewer state are reset.
 */
package dravedor.gdt.designer.plugin;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.ConsoleViewerOp;
import info.dravedor.got.util.GOTMessageDialog;

import org.apache.log4j.Logger;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class GOTPerspective implements IPerspectiveFactory {
	public final static String ID = "got.actions.GOTPerspectives";
	private static Logger log = Logger.getLogger(GOTPerspective.class);

	@Override
	public void createInitialLayout(IPageLayout layout) {
		log.info("createInitialLayout");
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(GOTView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());

		// The split ratio 0.8 leaves most of the height to the main view, with the console folder
		// underneath.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.8f, GOTView.ID);
		bottom.addView("org.eclipse.ui.console.ConsoleView");

		GOTMessageDialog.colse();
		FormDataSyn.reset();
		if(ConsoleViewerOp.consoleViewerOp != null)
			ConsoleViewerOp.consoleViewerOp.cleanText();
	}
}
