/*
 * NodeFactory maps elements named MenuItems here; all behavior is inherited from Outer.
 */
package dravedor.gdt.designer.core.got.node;

public class MenuItems extends Outer {
}
