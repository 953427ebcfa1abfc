/*
 * Marker Branch subclass that adds nothing, so all its behaviour is inherited.
 */
package dravedor.gdt.designer.core.got.node.map;

import dravedor.gdt.designer.core.got.node.Branch;

public class MapRelations extends Branch {

}
