/*
 * Elements named FormItem resolve here through the form subpackage; rules come from Inner.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Inner;

public class FormItem extends Inner {
}
