package dravedor.gdt.designer.core.got.node;

/**
 * 实体内的内部节点(带id的节点)。
 */
public class Inner extends NodeGOT {
}
