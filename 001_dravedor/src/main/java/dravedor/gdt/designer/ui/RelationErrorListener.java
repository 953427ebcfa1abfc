/*
 * Shows a list of relation errors as rows of a table in a modal window placed over the page shell.
 * Each row holds the entity type, the entity name and a message built from the failing node and
 * property. The window runs its own event loop, so widgetSelected returns only after the user
 * closes it.
 */
package dravedor.gdt.designer.ui;

import com.ximpleware.NavException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.RelationError;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

class RelationErrorListener extends SelectionAdapter {
	/**
	 * Raw list: each element is cast to RelationError while rows are built.
	 */
	private final List relationErrors;
	private final TreeItem select;
	final TreeMouseHandler handler;

	RelationErrorListener(TreeMouseHandler handler, List relationErrors, TreeItem select) {
		this.handler = handler;
		this.relationErrors = relationErrors;
		this.select = select;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		Shell shell = new Shell(this.handler.page.shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(new FormLayout());
		Rectangle bounds = this.handler.page.shell.getBounds();
		// Insets the window by 50 pixels on every side of the page shell. For example, a shell at
		// (0,0) sized 800x600 gives a window at (50,50) sized 700x500.
		shell.setBounds(bounds.x + 50, bounds.y + 50, bounds.width - 100, bounds.height - 100);

		Table table = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, -10);
		formData.top = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(100, -5);
		table.setLayoutData(formData);
		String[] ss = new String[] { "类型", "实体节点", "描述" };

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText("类型");
		column.setWidth(50);
		column = new TableColumn(table, SWT.LEFT);
		column.setText("实体名称");
		column.setWidth(160);
		column = new TableColumn(table, SWT.LEFT);
		column.setText("错误描述");
		column.setWidth(480);

		// Each error yields one row. The error leads to its property, the property to its node,
		// and the node to its entity.
		for (Object object : this.relationErrors) {
			RelationError relationError = (RelationError) object;
			GOTProperty property = relationError.getProperty();
			GOTNode node = property.getGOTNode();
			GOTEntity entity = node.getEntity();
			String entityName = entity.getName();
			TableItem item = new TableItem(table, SWT.NONE);
			// Column 0 holds the name of the entity type's enum constant.
			item.setText(0, entity.getEntityType().name());
			// On a plugin item, entities whose id does not start with the plugin id keep their
			// full name. All others are cut after the last dot, so "a.b.C" shows as "C".
			if ("plg".equals(this.select.getData("type")) && !entity.getId().startsWith((String) this.select.getData("id")))
				item.setText(1, entityName);
			else
				item.setText(1, entityName.contains(".") ? entityName.substring(entityName.lastIndexOf(".") + 1) : entityName);
			// The message names the node by id, or by name when the id is blank, for example 【T
			// id=x】节点【p】属性 followed by the error description. If reading the node throws
			// NavException, a warning is logged and the third column of that row stays unset.
			try {
				item.setText(
						2,
						String.format("【%s %s=%s】节点【%s】属性%s", node.getNodeType(),
								StringUtils.isBlank(node.getId()) ? "name" : "id", StringUtils.isBlank(node.getId()) ? node.getName() : node.getId(), property.getName(), relationError.getDescription()));
			} catch (NavException e1) {
				LayerChainPage.log.warn(String.format("获取实体【%s %s】节点【%s %s】属性错误：%s", entity.getEntityType().name(), entity.getName(), node.getNodeType(), node.getId(), property.dumpFragment()), e1);
			}
		}

		// Spins the display loop until the window is disposed, blocking the caller meanwhile.
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}

}
