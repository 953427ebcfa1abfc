/*
 * Elements named TableIndexItem resolve here through the table subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.gdt.designer.core.got.node.Inner;

public class TableIndexItem extends Inner {
}
