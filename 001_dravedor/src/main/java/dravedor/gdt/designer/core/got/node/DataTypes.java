/*
 * NodeFactory maps elements named DataTypes here; all behavior is inherited from Outer.
 */
package dravedor.gdt.designer.core.got.node;

public class DataTypes extends Outer {
}
