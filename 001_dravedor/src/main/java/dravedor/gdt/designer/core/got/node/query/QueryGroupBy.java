/*
 * Elements named QueryGroupBy resolve here through the query subpackage; rules come from Branch.
 */
package dravedor.gdt.designer.core.got.node.query;

import dravedor.gdt.designer.core.got.node.Branch;

public class QueryGroupBy extends Branch {
}
