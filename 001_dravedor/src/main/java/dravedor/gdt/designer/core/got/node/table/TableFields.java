/*
 * Elements named TableFields resolve here through the table subpackage; rules come from Branch.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.gdt.designer.core.got.node.Branch;

public class TableFields extends Branch {
}
