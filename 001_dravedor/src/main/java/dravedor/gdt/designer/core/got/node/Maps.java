/*
 * A node type that uses Outer's behaviour as it stands.
 */
package dravedor.gdt.designer.core.got.node;

public class Maps extends Outer {

}
