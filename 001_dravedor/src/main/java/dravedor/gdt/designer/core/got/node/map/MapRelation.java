/*
 * Elements named MapRelation resolve here through the map subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.map;

import dravedor.gdt.designer.core.got.node.Inner;

public class MapRelation extends Inner {
}
