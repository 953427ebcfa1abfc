/*
 * One refer call pairs a property with the node type of the same name.
 */
package dravedor.designer.reference.node;

/**
 * 菜单中的菜单项引用：MenuItem引用菜单项
 */
public class MenuRefMenuItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public MenuRefMenuItemNodeReferenceUniformity() {
		refer("MenuItem", "MenuItem");
	}
}
