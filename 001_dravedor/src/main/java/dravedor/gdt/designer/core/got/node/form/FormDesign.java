/*
 * Elements named FormDesign resolve here through the form subpackage; rules come from Branch.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Branch;

public class FormDesign extends Branch {
}
