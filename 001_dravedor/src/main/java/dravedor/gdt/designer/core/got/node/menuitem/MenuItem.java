/*
 * Elements named MenuItem resolve here through the menuitem subpackage; rules come from Entity.
 */
package dravedor.gdt.designer.core.got.node.menuitem;

import dravedor.gdt.designer.core.got.node.Entity;

public class MenuItem extends Entity {
}
