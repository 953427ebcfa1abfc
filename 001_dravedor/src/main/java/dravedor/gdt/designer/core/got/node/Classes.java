/*
 * A node type that inherits all of its behaviour from Outer unchanged.
 */
package dravedor.gdt.designer.core.got.node;

public class Classes extends Outer {

}
