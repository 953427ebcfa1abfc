/*
 * Maps a node type name to a checker object found by reflection and kept in a static map, so
 * repeated lookups for one type reuse the same instance.
 */
package dravedor.designer.reference;

import dravedor.designer.reference.node.INodeReferenceUniformity;

import java.util.HashMap;
import java.util.Map;

public final class NodeReferenceUniformityFactory {
	private static Map<String, INodeReferenceUniformity> maps = new HashMap<String, INodeReferenceUniformity>();

	private NodeReferenceUniformityFactory() {
	}

	/**
	 * Loads the checker class dravedor.designer.reference.node.<nodeType>NodeReferenceUniformity, so
	 * FormDataSource maps to FormDataSourceNodeReferenceUniformity. One instance per type is
	 * cached.
	 */
	public static INodeReferenceUniformity getINodeReferenceUniformity(String nodeType) {
		INodeReferenceUniformity instance = maps.get(nodeType);
		if (instance == null) {
			try {
				instance = (INodeReferenceUniformity) Class.forName("dravedor.designer.reference.node." + nodeType + "NodeReferenceUniformity").newInstance();
				if (instance != null) {
					maps.put(nodeType, instance);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
}
