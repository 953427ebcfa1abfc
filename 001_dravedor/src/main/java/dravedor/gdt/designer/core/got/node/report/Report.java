/*
 * Entity subclass for reports that adds nothing, so all its behaviour is inherited.
 */
package dravedor.gdt.designer.core.got.node.report;

import dravedor.gdt.designer.core.got.node.Entity;

public class Report extends Entity {

}
