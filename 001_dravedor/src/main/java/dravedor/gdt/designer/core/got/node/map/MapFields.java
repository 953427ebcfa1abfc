/*
 * Elements named MapFields resolve here through the map subpackage; rules come from Branch.
 */
package dravedor.gdt.designer.core.got.node.map;

import dravedor.gdt.designer.core.got.node.Branch;

public class MapFields extends Branch {
}
