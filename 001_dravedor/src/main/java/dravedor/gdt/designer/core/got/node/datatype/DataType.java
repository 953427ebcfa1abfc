/*
 * Elements named DataType resolve here through the datatype subpackage; rules come from Entity.
 */
package dravedor.gdt.designer.core.got.node.datatype;

import dravedor.gdt.designer.core.got.node.Entity;

public class DataType extends Entity {
}
