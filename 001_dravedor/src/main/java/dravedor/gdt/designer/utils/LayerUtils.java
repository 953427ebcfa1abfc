/*
 * Checks whether one named layer lies below or above another by walking the chain of lower or
 * upper layer names taken from the LayerDefinationManager in the object container. Both methods
 * follow the same steps: an optional self-match, a step to the adjacent layer, and then further
 * steps until the target is found or the name "Dravedor_ERP_No_More_Layer" ends the chain.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

public abstract class LayerUtils {

	/**
	 * 检查targetLayer标识的层是否是sourceLayer标识的层的下层。
	 * 
	 * @param recursive
	 *            是否沿着层级往下遍历其所有下层
	 * @param containSourceLayer
	 *            sourceLayer与targetLayer相同时是否视为匹配
	 */
	public static boolean isLowerLayer(String sourceLayer, String targetLayer, boolean recursive,
			boolean containSourceLayer) {
		// 如果配置了可以包含自身，
		if (containSourceLayer) {
			if (sourceLayer.equals(targetLayer))
				return true;
		}
		LayerDefinationManager defined = ObjectContainer.getInstance(LayerDefinationManager.class);
		String layerName = defined.getLayer(sourceLayer).getLowerLayer();
		// The current name is compared with the target before the end-of-chain check. With the
		// chain A→B→C→end, isLowerLayer("A","C",true,false) checks B, steps to C and then matches.
		// With recursive=false the same call stops after B and returns false.
		do {
			if (layerName.equals(targetLayer))
				return true;
			// 只检查下一层
			if (!recursive) {
				return false;
			}
			// 已无更多层
			if (layerName.equals("Dravedor_ERP_No_More_Layer"))
				return false;
			// Each step looks up the definition of the layer just reached, so every name in the
			// chain must be known to the manager.
			layerName = defined.getLayer(layerName).getLowerLayer();
			if (layerName.equals("Dravedor_ERP_No_More_Layer"))
				return false;
		} while (true);
	}

	/**
	 * 检查targetLayer标识的层是否是sourceLayer标识的层的上层。
	 * 
	 * @param recursive
	 *            是否沿着层级往上遍历其所有上层
	 * @param containSourceLayer
	 *            sourceLayer与targetLayer相同时是否视为匹配
	 */
	public static boolean isUpperLayer(String sourceLayer, String targetLayer, boolean recursive,
			boolean containSourceLayer) {
		// 如果配置了可以包含自身，
		if (containSourceLayer) {
			if (sourceLayer.equals(targetLayer))
				return true;
		}
		LayerDefinationManager defined = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Same walk as isLowerLayer, but it follows getUpperLayer at each step.
		String layerName = defined.getLayer(sourceLayer).getUpperLayer();
		do {
			if (layerName.equals(targetLayer))
				return true;
			// 只检查上一层
			if (!recursive) {
				return false;
			}
			// 已无更多层
			if (layerName.equals("Dravedor_ERP_No_More_Layer"))
				return false;
			layerName = defined.getLayer(layerName).getUpperLayer();
			if (layerName.equals("Dravedor_ERP_No_More_Layer"))
				return false;
		} while (true);
	}

}
