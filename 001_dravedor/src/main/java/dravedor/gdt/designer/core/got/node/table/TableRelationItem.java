/*
 * Marker Inner subclass that adds nothing, so all its behaviour is inherited.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.gdt.designer.core.got.node.Inner;

public class TableRelationItem extends Inner {
	
}
