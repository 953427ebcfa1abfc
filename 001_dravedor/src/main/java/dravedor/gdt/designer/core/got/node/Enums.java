/*
 * A node type that adds nothing beyond what Outer provides.
 */
package dravedor.gdt.designer.core.got.node;

public class Enums extends Outer {

}
