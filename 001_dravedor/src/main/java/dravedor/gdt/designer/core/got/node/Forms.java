package dravedor.gdt.designer.core.got.node;

public class Forms extends Outer {
}
