/*
 * Adds no members of its own, so all behavior comes from Outer.
 */
package dravedor.gdt.designer.core.got.node;

public class Queries extends Outer{
}
