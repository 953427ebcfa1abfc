/*
 * Elements named MenuSeperator resolve here through the menu subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.menu;

import dravedor.gdt.designer.core.got.node.Inner;

public class MenuSeperator extends Inner {
}
