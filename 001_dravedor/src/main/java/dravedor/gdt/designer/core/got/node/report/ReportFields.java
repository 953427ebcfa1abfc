/*
 * Elements named ReportFields resolve here through the report subpackage; rules come from Branch.
 */
package dravedor.gdt.designer.core.got.node.report;

import dravedor.gdt.designer.core.got.node.Branch;

public class ReportFields extends Branch {
}
