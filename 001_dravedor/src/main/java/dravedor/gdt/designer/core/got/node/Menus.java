/*
 * A node type that inherits Outer and declares no members of its own.
 */
package dravedor.gdt.designer.core.got.node;

public class Menus extends Outer {

}
