/*
 * Elements named QueryWhereItem resolve here through the query subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.query;

import dravedor.gdt.designer.core.got.node.Inner;

public class QueryWhereItem extends Inner {
}
