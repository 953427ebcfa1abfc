/*
 * One refer call pairs a single property with three alternative node types.
 */
package dravedor.designer.reference.node;

/**
 * 菜单项：RefObject引用表单、报表或类
 */
public class MenuItemNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public MenuItemNodeReferenceUniformity() {
		refer("RefObject", "Form", "Report", "Class");
	}
}
