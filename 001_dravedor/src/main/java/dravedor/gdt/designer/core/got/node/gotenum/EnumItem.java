/*
 * Elements named EnumItem resolve here through the gotenum subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.gotenum;

import dravedor.gdt.designer.core.got.node.Inner;

public class EnumItem extends Inner {
}
