/*
 * Declares a form data source relation node that adds nothing to Branch.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Branch;

public class FormDataSourceRelation extends Branch {
}
