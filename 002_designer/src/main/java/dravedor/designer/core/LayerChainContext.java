/*
 * Static shortcuts that look up LayerService in ObjectContainer on every call, so they reflect
 * whatever that service currently holds. LayerService must already be registered, as prepareStart
 * does.
 */
package dravedor.designer.core;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 当前编辑范围，取自LayerService
 */
public final class LayerChainContext {

	private LayerChainContext() {
	}

	public static String getCurrentLayer() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
	}

	public static String getCurrentSolutionName() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName();
	}

	public static String getCurrentSolutionPluginName() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
	}
}
