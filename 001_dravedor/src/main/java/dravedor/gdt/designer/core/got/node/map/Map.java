/*
 * Elements named Map resolve here through the map subpackage; rules come from Entity.
 */
package dravedor.gdt.designer.core.got.node.map;

import dravedor.gdt.designer.core.got.node.Entity;

public class Map extends Entity {
}
