/*
 * Elements named FormDataSourceRelationItem resolve here through the form subpackage; rules come
 * from Inner.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Inner;

public class FormDataSourceRelationItem extends Inner {
}
