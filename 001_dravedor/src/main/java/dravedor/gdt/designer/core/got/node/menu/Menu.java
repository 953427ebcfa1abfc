/*
 * Elements named Menu resolve here through the menu subpackage; rules come from Entity.
 */
package dravedor.gdt.designer.core.got.node.menu;

import dravedor.gdt.designer.core.got.node.Entity;

public class Menu extends Entity {
}
