/*
 * Elements named ReportField resolve here through the report subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.report;

import dravedor.gdt.designer.core.got.node.Inner;

public class ReportField extends Inner {
}
