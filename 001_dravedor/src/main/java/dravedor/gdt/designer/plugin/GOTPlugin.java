package dravedor.gdt.designer.plugin;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator; also holds the edit scope last passed to switchCurrentLayer.
 */
public class GOTPlugin extends AbstractUIPlugin {
	private static Logger log = Logger.getLogger(GOTPlugin.class);

	public final static String PLUGIN_ID = "GOT";
	private static GOTPlugin plugin;

	private String currentLayer;
	private String solutionName;
	private String solutionPluginName;
	private String userId;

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
		return currentLayer;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The LayerService switch runs first, so if it throws, the cached layer, solution, plugin name
	 * and user keep their previous values.
	 */
	public void switchCurrentLayer(String layerName, String solutionName, String solutionPluginName, String userId) {
		LayerService service = (LayerService) ObjectContainer.getInstance(LayerService.class);
		service.switchEditScope(layerName, solutionName, solutionPluginName, userId);
		this.currentLayer = layerName;
		this.solutionName = solutionName;
		this.solutionPluginName = solutionPluginName;
		this.userId = userId;
	}
}
