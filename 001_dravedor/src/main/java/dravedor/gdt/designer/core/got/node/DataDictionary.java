/*
 * A node type that takes everything from Outer and adds nothing.
 */
package dravedor.gdt.designer.core.got.node;

public class DataDictionary extends Outer {

}
