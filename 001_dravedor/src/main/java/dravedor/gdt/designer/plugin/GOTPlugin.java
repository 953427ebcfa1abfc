package dravedor.gdt.designer.plugin;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.handler.JDTHandler;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator; its edit scope getters read LayerService, which holds the one edit scope.
 */
public class GOTPlugin extends AbstractUIPlugin {
	private static Logger log = Logger.getLogger(GOTPlugin.class);

	public final static String PLUGIN_ID = "GOT";
	private static GOTPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		log.info("GOTPlugin start");
		super.start(context);
		// The static instance is set only between start and stop; getDefault returns null outside
		// that span.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		log.info("GOTPlugin stop");
		plugin = null;
		super.stop(context);
	}

	public static GOTPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public String getCurrentLayer() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
	}

	public String getSolutionName() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName();
	}

	public String getSolutionPluginName() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
	}

	public String getUserId() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentUserId();
	}

	/**
	 * If the LayerService switch throws, the edit scope keeps its previous values. After a switch the
	 * JDT service's listeners get "LayerChange", which reloads the view.
	 */
	public void switchCurrentLayer(String layerName, String solutionName, String solutionPluginName, String userId) {
		LayerService service = (LayerService) ObjectContainer.getInstance(LayerService.class);
		service.switchEditScope(layerName, solutionName, solutionPluginName, userId);
		JDTHandler.getServer().notifyListeners("LayerChange");
	}
}
