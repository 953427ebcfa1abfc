/*
 * An empty subclass of Outer that inherits its sync and fixed answers.
 */
package dravedor.gdt.designer.core.got.node;

public class Reports extends Outer{
}
