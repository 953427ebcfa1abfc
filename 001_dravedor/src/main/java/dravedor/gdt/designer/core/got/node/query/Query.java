/*
 * Elements named Query resolve here through the query subpackage; rules come from Entity.
 */
package dravedor.gdt.designer.core.got.node.query;

import dravedor.gdt.designer.core.got.node.Entity;

public class Query extends Entity {
}
