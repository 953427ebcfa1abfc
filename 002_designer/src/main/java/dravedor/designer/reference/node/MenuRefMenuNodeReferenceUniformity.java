/*
 * One refer call pairs a property with the node type of the same name.
 */
package dravedor.designer.reference.node;

/**
 * 菜单中的子菜单引用：Menu引用菜单
 */
public class MenuRefMenuNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public MenuRefMenuNodeReferenceUniformity() {
		refer("Menu", "Menu");
	}
}
