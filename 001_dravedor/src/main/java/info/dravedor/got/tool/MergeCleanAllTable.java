/*
 * Brings form data sources back in line with table definitions, with a small SWT progress dialog
 * showing the work. The tables come either from the current tree selection or from every table
 * entity in GotXmlDto. open builds the shell, starts one background thread and runs the event loop
 * until the shell is disposed. The worker thread walks the tables one at a time and gathers a text
 * report. For each table it may promote forms that belong to another layer, and it queues data
 * source rebuilds on the UI thread. Progress, title and the final report all reach the UI through
 * Display.asyncExec. Disposing the shell sets the shared canceled flag, which stops the walk after
 * the current table.
 */
package info.dravedor.got.tool;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;
import dravedor.gdt.designer.handler.JDTHandler;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.TreeUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Building the constructor only sets the dialog title; the shell, progress bar and worker thread
 * exist only once open has been called.
 */
public class MergeCleanAllTable extends Dialog {

	/**
	 * open hands this value back unchanged, because nothing in this class assigns it after it is
	 * initialised.
	 */
	protected Object resultDialog = "";
	protected Shell shell;
	public ProgressBar progressBar;
	/**
	 * Written by the dispose listener on the UI thread and read by stepCheckTables on the worker
	 * thread, between tables.
	 */
	private Boolean canceled = false;
	/**
	 * Holds the tables to process; in "all" mode createContents replaces this list with the one
	 * GotXmlDto returns.
	 */
	private List<GOTEntity> xmllist = new ArrayList<GOTEntity>();

	public MergeCleanAllTable(Shell parent, int style) {
		super(parent, style);
		setText("正在验证");
	}

	/**
	 * Blocks the caller in a standard SWT read-and-dispatch loop until the shell is disposed. The
	 * shell is closed either by setProgressBar(100) when the walk finishes or by the user.
	 */
	public Object open(boolean all) {
		createContents(all);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return resultDialog;
	}

	/**
	 * Must run on the UI thread because it reads the tree selection; the worker thread it starts
	 * through start then runs in parallel with the event loop in open.
	 */
	private void createContents(boolean all) {
		shell = new Shell(getParent(), getStyle());
		// Closing the shell for any reason goes through here, so the worker sees canceled and
		// stops after the current table. This also happens when setProgressBar(100) closes the
		// shell at the end of a run.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				canceled = true;

			}
		});
		shell.setSize(600, 50);
		shell.setText(getText());
		shell.setLayout(new FillLayout(org.eclipse.swt.SWT.HORIZONTAL));
		Monitor monitor = shell.getMonitor();
		Rectangle bounds = monitor.getBounds();
		Rectangle rect = shell.getBounds();
		// Centers the 600x50 shell on its monitor; for example, a monitor 1920 wide at x 0 gives x
		// = (1920 - 600) / 2 = 660.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);

		// In selection mode, selected items that resolve to null or whose node type is not "Table"
		// are ignored silently.
		if (!all) {
			Tree tree = FormDataSyn.currentTreeUi.getTree();
			TreeItem[] items = tree.getSelection();
			for (TreeItem treeItem : items) {
				 GOTNode element = TreeUIUtil.getCurrentElement2(treeItem);
				if (element != null && element.getNodeType().equals("Table")) {
					xmllist.add(element.getEntity());
				}
			}
		} else {
			xmllist = GotXmlDto.getInstance().getEntityList(EntityType.Table);
		}
		// With no tables no thread is started; only the title changes, and the shell stays open
		// with an empty bar until the user closes it.
		int total = xmllist.size();
		if (total > 0) {
			start(0, total, xmllist, "");
		} else {
			shell.setText("没有需要清理的table");
		}

	}

	/**
	 * Runs the whole walk on one new thread starting at index i; result is the report text
	 * gathered so far, normally empty.
	 */
	public void start(final int i, final int total, final List<GOTEntity> xmllist, final String result) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				stepCheckTables(i, total, xmllist, result);
				// After the walk ends, this synchronous hop to the UI thread only checks whether
				// the shell is disposed and then returns.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (shell.isDisposed()) {
							return;
						}
					}
				});
			}
		};
		new Thread(runnable).start();

	}


	/**
	 * Handles the table at index cur, then calls itself for the next index, so each table adds one
	 * level to the call stack. The report string is passed along and extended at each step. When
	 * the walk finishes or is cancelled, the report goes to setAlert and the progress is set to
	 * 100, which closes the shell.
	 */
	public void stepCheckTables(int cur, int total, List<GOTEntity> xmllist, String result) {
		GOTEntity xml = xmllist.get(cur);
		cur++;
		// The percentage uses integer division after the increment: with total 3, the first table
		// gives 1*100/3 = 33 and the last gives 100.
		int percent = cur * 100 / total;
		setShellText("正在协同" + xml.getName() + " " + percent + "%");
		setProgressBar(percent);

		// Adds any promote messages or errors for this table to the report.
		result += checkSingleTable(xml);
		
		// Cancellation is checked only here, so a table already started always finishes before the
		// walk stops.
		if (canceled || cur >= total) {
			setProgressBar(100);
			// When nothing was reported, a fixed message is shown instead of an empty string.
			if (result.equals("")) {
				result = "已自动处理，无需手动调整";
			}
			String _title = "检查结果";
			// The title is marked as interrupted only when the walk was cancelled before the last
			// table.
			if (canceled && cur < total) {
				_title += "(已中断)";
			}
			// The flag is reset so a later run starts clean; closing the shell through
			// setProgressBar(100) sets it again afterwards.
			canceled = false;
			setAlert(result, _title);
		} else {
			// The short pause between tables gives the UI thread time to run the queued progress
			// and title updates.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Logger.getLogger(this.getClass()).error(e);
			}
			stepCheckTables(cur, total, xmllist, result);
		}
	}

	/**
	 * Queues a UI update from any thread. A value of exactly 100 closes the shell instead of
	 * moving the bar, so it marks the end of the run.
	 */
	public void setProgressBar(final int num) {

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				// The bar may already be gone if the user closed the dialog before this runnable
				// ran.
				if (progressBar.isDisposed()) {
					return;
				}
				if (num == 100) {
					shell.close();
				} else {
					progressBar.setSelection(num);
				}
			}
		});

	}

	/**
	 * Queues a title change from the worker thread and does nothing once the shell is disposed.
	 */
	public void setShellText(final String text) {

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (shell.isDisposed()) {
					return;
				}
				shell.setText(text);
			}
		});

	}

	/**
	 * Shows the report through GOTMessageDialog on the UI thread. It needs no disposal check
	 * because it does not touch this shell.
	 */
	public void setAlert(final String text, final String title) {

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				GOTMessageDialog.showXmlInfo(text, title);

			}
		});

	}

	/**
	 * Runs on the worker thread. It finds every form whose FormDataSource points at this table
	 * through a Property named Table with a matching refentityid, and queues fixes for those data
	 * sources on the UI thread. Returns the lines of the forms promoted for it (and their errors).
	 */
	public String checkSingleTable(final GOTEntity table) {
		String result = "";
		final String tableId = table.getId();
		List<GOTEntity> forms = GotXmlDto.getInstance().getEntityList(EntityType.Form);
		try {
			for (GOTEntity form : forms) {
				// Selects data sources that have a Property whose refentityid equals the table id
				// and whose Name is "Table". The id is placed into the XPath as it is, inside
				// single quotes.
				List<GOTNode> dses = form
						.selectNodes(String.format("./FormDataSources/FormDataSource[Properties/Property[@refentityid='%s']/Name[text()='Table']]", tableId));
				if (dses.isEmpty()) {
					continue;
				}
				// The current layer is read again for each matching form; forms last changed in
				// another layer are promoted before their data sources are adjusted.
				String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
				 if (!form.getModifiedLayer().equals(currentLayer))
				{
					Element xml = form.toElement();
					NodeGOT node = NodeFactory.getNode(xml);
					Entity entity = (Entity) node;
					String info1 = entity.validateBeforePromote();
					// A form that fails validation or cannot be promoted is skipped entirely, so
					// its data sources are not adjusted for this table.
					if (!info1.equals(Macros.INFO_TRUE) || !NodeGOT.canPromote(xml)) {
						continue;
					}
					String promoteResult = "";
					try {
						promoteResult = LoadXmlCore.gotServices.promoteEntity(xml.asXML());
					} catch (Exception e) {
						Logger.getLogger(this.getClass()).error("", e);
						// A failed remote promote is logged and reported, and only this form is skipped.
						result += form.getName() + ": " + e.getMessage() + "\n";
						continue;
					}
					// The promote response is parsed and saved, and its per-entity lines are added
					// to the report.
					result += rpc_result_Save(promoteResult, "", entity, "promote");
					
					// The form is fetched again and its data sources selected again, so the nodes
					// queued below belong to the promoted entity and not to the stale one.
					form = GotXmlDto.getInstance().getEntityById(form.getId());
					dses = form
							.selectNodes(String.format("./FormDataSources/FormDataSource[Properties/Property[@refentityid='%s']/Name[text()='Table']]", tableId));
				}
				
				// This copy is final so the UI runnable can capture the list as it stands for this
				// form.
				final List<GOTNode> ds_finals = dses;

				// Adjustments run later on the UI thread, so they may happen after later tables
				// have already been checked on the worker thread.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (GOTNode ds : ds_finals) {
							// Each node is resolved again from GotXmlDto by entity id and XPath
							// when the runnable runs, so the edit applies to the entity's current
							// state. A failure is logged and only that data source is skipped.
							GOTEntity entity = GotXmlDto.getInstance().getEntityById(ds.getEntity().getId());
							try {
								GOTNode node = (GOTNode) entity.selectSingleNode(ds.getEntityXPath());
								// A rebuild happens only when the fields or the form item bindings
								// differ from the table.
								if (!isTableDsDif(node, table)) {
									adjustDSByTable(node,table);
								}

							} catch (Exception e) {
								Logger.getLogger(MergeCleanAllTable.class).error("", e);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.getLogger(MergeCleanAllTable.class).error("", e);
		}
		return result;
	}

	/**
	 * Called with an empty info1 and builds the report lines from the promote response. It also
	 * tells the server to save first.
	 */
	private String rpc_result_Save(String result, String info1, Entity entity, String type) {
		// 解析rpc返回结果
		result = "<rootTemp>" + result + "</rootTemp>";
		Element xmlParent = GOTXMLHelper.createElementByXMLString(result);
		List<Element> list = xmlParent.elements();
		JDTHandler.getServer().saveEntity();

		for (Element r : list) {
			// An Error element adds its text and a fixed hint to the report. Processing then goes
			// on with the next element.
			if (r.getName().equals("Error")) {
				info1 += r.getText() + "\n" + "保存失败，应执行右键恢复，以防数据丢失" + "\n";
			} else {
				final String nodeId = r.attributeValue("id");
				final String qname = r.getName();
				GotXmlDto.getInstance().saveEntity(nodeId);
				// The element name must match an EntityType constant, or Enum.valueOf throws
				// IllegalArgumentException; entities not found by id and type are skipped.
				GOTEntity node = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.valueOf(qname), nodeId);
				if (node == null)
					continue;
				else if (entity.xml.attributeValue("id").equals(r.attributeValue("id"))) {
					info1 += r.attributeValue("name") + ":" + r.getName() + "  已修改" + " " + "OK" + "\n";
					if (type.equals("promote"))
						JDTHandler.asyncTask(() -> {
							JDTHandler.getServer().promoteEntity(r.asXML(), entity.xml.attributeValue("modifiedLayer"));
						});
				} else {
					// Any other entity in the response is reported OK too, and its tree item, if
					// one exists, is restored.
					TreeItem item = FormDataSyn.getTreeItrmByNode(node, null);
					if (item != null) {
						FormDataSyn.restore(item, null);
					}
					info1 += r.attributeValue("name") + ":" + r.getName() + "  已修改" + " " + "OK" + "\n";
				}
			}
		}
		return info1;
	}

	// true when the data source fields and form items already match the table
	private Boolean isTableDsDif(GOTNode dataSource, GOTEntity table) throws VTDException {
		// Fields are matched by position. A Component table field expects one data source field
		// per DataTypeArrayItem, then one for the component itself; every other table field
		// expects exactly one.
		List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
		List<GOTNode> formdatasourcefields = dataSource.selectNodes("./FormDataSourceFields/FormDataSourceField");
		int i = 0;
		for (GOTNode tableField : tableFields) {
			// If there are fewer data source fields than the table implies, the result is false;
			// positions past those the table implies are not examined.
			if (formdatasourcefields.size() <= i) {
				return false;
			}
			if ("Component".equals(tableField.getAttributeValue("type"))) {
				// A Component field with no DataType reachable through its Extends reference
				// raises a RuntimeException. The message names the form, the data source and the
				// field.
				String dataTypeId = tableField.getProperty("Extends").getRefEntityId();
				GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, dataTypeId);
				if (dataType == null) {
					throw new RuntimeException(
							String.format("校验失败: form【%s】的formDataSource【%s】的formDataSourceField【%s】继承的DataType不存在",
									dataSource.getEntity().getName(), dataSource.getName(), tableField.getName()));
				}
				List<GOTNode> dataTypeArrayItems = dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
					if (formdatasourcefields.size() <= i) {
						return false;
					}
					GOTNode formdatasourcefield = formdatasourcefields.get(i);
					GOTProperty property = formdatasourcefield.getProperty("Field");
					if (!tableField.getId().equals(property.getRefInnerId())) {
						return false;
					}
					// Only the part after the last dot counts: a DataType named "a.b.Address" with
					// item "City" expects the Field value "Address.City", referencing the
					// component's id.
					String dataTypeName = dataType.getName();
					if (dataTypeName.contains(".")) {
						dataTypeName = dataTypeName.substring(dataTypeName.lastIndexOf(".") + 1);
					}
					if (!property.getValue().equals(dataTypeName + "." + dataTypeArrayItem.getName())) {
						return false;
					}
					i++;
				}
				if (formdatasourcefields.size() <= i) {
					return false;
				}
				GOTNode formdatasourcefield = formdatasourcefields.get(i);
				GOTProperty property = formdatasourcefield.getProperty("Field");
				if (property == null || !tableField.getId().equals(property.getRefInnerId())) {
					return false;
				}
			} else {
				// Here i is always within range, because the size check at the top of the loop has
				// already passed for this i.
				GOTNode formdatasourcefield = formdatasourcefields.get(i);
				GOTProperty property = formdatasourcefield.getProperty("Field");
				if (property == null || !tableField.getId().equals(property.getRefInnerId())) {
					return false;
				}
				if (property == null || !tableField.getName().equals(property.getValue())) {
					return false;
				}
			}
			i++;
		}
		String id = table.getId();
		// The data source sits under FormDataSources, which sits under the form element, so two
		// steps up reach the form and its FormDesign.
		GOTNode formElement = dataSource.getParent().getParent();
		GOTNode FormDesign = formElement.selectSingleNode("./FormDesign");
		List<GOTNode> formItems = FormDesign.selectNodes(".//FormItem");
		for (GOTNode formItem : formItems) {
			GOTProperty Extends = formItem.getProperty("Extends");
			if (Extends == null || !id.equals(Extends.getRefEntityId())) {
				continue;
			}
			String refinnerid = Extends.getRefInnerId();
			GOTNode TableField = (GOTNode) table
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
			if (TableField == null) {
				continue;
			}
			String name = TableField.getName();
			String extendValue = Extends.getValue();
			// For a Component, the text from the last dot onward is joined to the field name:
			// field "Addr" with the Extends value "Addr.City" gives "Addr.City". This matches,
			// while "Old.City" does not.
			if ("Component".equals(TableField.getAttributeValue("type")) && extendValue.indexOf(".") > 0) {
				name += extendValue.substring(extendValue.lastIndexOf("."), extendValue.length());
			}
			if (!name.equals(extendValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the data source fields in order and compares each undotted one with the table field at
	 * the next position, by referenced id, name and type. It returns true at the first difference.
	 * Dotted names, which are array-item fields, are skipped and do not advance the table index.
	 */
	private Boolean tableToDsChanged(GOTNode ds, GOTEntity table) throws VTDException {
		List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
		List<GOTNode> formdatasourcefields = ds.selectNodes("./FormDataSourceFields/FormDataSourceField");
		int j = 0;
		for (int i = 0; i < formdatasourcefields.size(); i++) {
			GOTNode fdsf = formdatasourcefields.get(i);
			String fdsfName = fdsf.getName();
			if (fdsfName.indexOf(".") == -1) {
				// The walk assumes there are no more undotted fields than table fields; otherwise
				// get throws IndexOutOfBoundsException.
				GOTNode tableField = tableFields.get(j);
				GOTProperty fieldPro = fdsf.getProperty("Field");
				String refinnerid = fieldPro.getRefInnerId();
				if (!refinnerid.equals(tableField.getId())) {
					return true;
				}
				String tableFieldName = tableField.getName();
				if (!fdsfName.equals(tableFieldName)) {
					return true;
				}
				if (!tableField.getAttributeValue("type").equals(fdsf.getAttributeValue("type"))) {
					return true;
				}
				j++;
			}
		}
		String id = table.getId();
		GOTNode formElement = ds.getParent().getParent();
		GOTNode FormDesign = formElement.selectSingleNode("./FormDesign");
		List<GOTNode> formItems = FormDesign.selectNodes(".//FormItem");
		for (GOTNode formItem : formItems) {
			GOTProperty Extends = formItem.getProperty("Extends");
			if (Extends == null || !id.equals(Extends.getRefEntityId())) {
				continue;
			}
			String refinnerid = Extends.getRefInnerId();
			Element TableField = (Element) table
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
			if (TableField == null) {
				continue;
			}
			String name = TableField.attributeValue("name");
			String extendValue = Extends.getValue();
			if ("Component".equals(TableField.attributeValue("type")) && extendValue.indexOf(".") > 0) {
				extendValue = extendValue.substring(extendValue.lastIndexOf("."), extendValue.length());
				name += extendValue;
			}
			if (!name.equals(extendValue)) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Rebuilds the data source's field list in table order, keeping matching fields and creating
	 * any that are missing. It then rewrites the form item Extends values, stores the form element
	 * in GotXmlDto and restores the form's tree view. It runs on the UI thread.
	 */
	private void adjustDSByTable(GOTNode dataSource, GOTEntity table) throws VTDException {
		GOTEntity form = dataSource.getEntity();
		Element formEle = form.toElement();
		Element dataSourceEle = (Element) formEle.selectSingleNode(dataSource.getEntityXPath());
		// dom4j clone is a deep copy, so the old fields can still be looked up in the copy after
		// the live list below has been emptied.
		Element dataSourceClone = (Element) dataSourceEle.clone();
		Element newFormDataSourceFields = dataSourceEle.element("FormDataSourceFields");
		List<Element> formDataSourceFields = newFormDataSourceFields.elements("FormDataSourceField");
		for (Element formDataSourceField : formDataSourceFields) {
			// After this loop the live FormDataSourceFields element is empty and is refilled
			// strictly in table field order.
			newFormDataSourceFields.remove(formDataSourceField);
		}
		List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
		for (GOTNode tableField : tableFields) {
			if ("Component".equals(tableField.getAttributeValue("type"))) {
				String dataTypeId = tableField.getProperty("Extends").getRefEntityId();
				GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, dataTypeId);
				List<GOTNode> dataTypeArrayItems = dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
					String dataTypeName = dataType.getName();
					if (dataTypeName.contains(".")) {
						dataTypeName = dataTypeName.substring(dataTypeName.lastIndexOf(".") + 1);
					}
					String name = dataTypeName + "." + dataTypeArrayItem.getName();
					// An existing field is reused only when its Field property both references
					// this component's id and has the exact value "ShortName.Item".
					Element formDataSourceField = (Element) dataSourceClone
							.selectSingleNode(String.format(
									"./FormDataSourceFields/FormDataSourceField[Properties/Property"
											+ "[@refinnerid='%s'][Name[text()='Field'] and Value ='%s']]",
									tableField.getId(), name));

					// The field type is taken from the DataType that the array item's RefDataType
					// points to.
					String refentityid = dataTypeArrayItem.getProperty("RefDataType").getAttributeValue("refentityid");
					GOTEntity arrayItemRefDataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType,
							refentityid);
					if (formDataSourceField != null) {
						formDataSourceField.attribute("name").setValue(name);
						formDataSourceField.attribute("type").setValue(arrayItemRefDataType.getAttributeValue("type"));
						// dom4j refuses to add a node that still has a parent, so reused fields
						// are detached from the copy first.
						newFormDataSourceFields.add((Node) formDataSourceField.detach());
					} else {
						newFormDataSourceFields.add((Node) createFormDataField(tableField,
								NodeGOT.getNextInnerId(formEle), arrayItemRefDataType.getAttributeValue("type"), name)
										.detach());
					}
				}
				// After its array items, the component's own field follows, matched by id and by a
				// value equal to the table field name.
				Element formDataSourceField = (Element) dataSourceClone
						.selectSingleNode(String.format(
								"./FormDataSourceFields/FormDataSourceField[Properties/Property"
										+ "[@refinnerid='%s'][Name[text()='Field'] and Value ='%s']]",
								tableField.getId(), tableField.getName()));
				if (formDataSourceField != null) {
					newFormDataSourceFields.add((Node) formDataSourceField.detach());
				} else {
					newFormDataSourceFields.add((Node) createFormDataField(tableField,
							NodeGOT.getNextInnerId(formEle), tableField.getAttributeValue("type"), tableField.getName())
									.detach());
				}
			} else {
				// Plain fields are matched by referenced id alone, so a field whose name is out of
				// date is kept, renamed, and has its Field Value reset to the table field name.
				Element formDataSourceField = (Element) dataSourceClone
						.selectSingleNode(String.format("./FormDataSourceFields/FormDataSourceField"
								+ "[Properties/Property[@refinnerid='%s']/Name[text()='Field']]", tableField.getId()));
				if (formDataSourceField != null) {
					// The new element built here is used only for its name attribute, which equals
					// the table field name.
					Element newFormDataField = createFormDataField(tableField, NodeGOT.getNextInnerId(formEle),
							tableField.getAttributeValue("type"), tableField.getName());
					formDataSourceField.addAttribute("name", newFormDataField.attributeValue("name"));
					Element property = (Element) formDataSourceField
							.selectSingleNode(String.format("Properties/Property[@refinnerid='%s' and Name='Field']/Value", tableField.getId()));
					if (property != null) {
						property.setText(tableField.getAttributeValue("name"));
					}
					newFormDataSourceFields.add((Node) formDataSourceField.detach());
				} else {
					newFormDataSourceFields.add((Node) createFormDataField(tableField,
							NodeGOT.getNextInnerId(formEle), tableField.getAttributeValue("type"), tableField.getName())
									.detach());
				}
			}
		}
		String id = table.getId();

		// Form items bound to this table have their Extends Value rewritten to the current field
		// name. For components, the suffix from the last dot is kept.
		Element FormDesign = formEle.element("FormDesign");
		List<Element> formItems = FormDesign.selectNodes(".//FormItem");
		for (Element formItem : formItems) {
			Element Extends = GOTHelper.getProperty(formItem, "Extends");
			if (Extends == null || !id.equals(Extends.attributeValue("refentityid"))) {
				continue;
			}
			String refinnerid = Extends.attributeValue("refinnerid");
			GOTNode TableField = (GOTNode) table
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
			if (TableField == null) {
				continue;
			}
			String name = TableField.getName();
			if ("Component".equals(TableField.getAttributeValue("type"))) {
				// For example, a component renamed to "Address" with the old value "Addr.City"
				// keeps ".City" and becomes "Address.City". A value without a dot after the first
				// character becomes just "Address".
				String oldName = Extends.element("Value").getText();
				if (oldName.indexOf(".") > 0) {
					oldName = oldName.substring(oldName.lastIndexOf("."), oldName.length());
					name += oldName;
				}
			}
			String extendValue = Extends.element("Value").getText();
			if (!name.equals(extendValue)) {
				Extends.element("Value").setText(name);
			}
		}
		// The edited element is written back to GotXmlDto before the tree is restored, so the
		// restore shows the new fields.
		GotXmlDto.getInstance().updateEntityElement(formEle);
		FormDataSyn.restore(form.getId());
	}

	/**
	 * Builds a FormDataSourceField element from the resolver template for the given type. It takes
	 * the ids, name and layers given, and a Field property pointing at the table entity, the table
	 * field id and fieldName.
	 */
	private Element createFormDataField(GOTNode tableField, String innerId, String type, String fieldName)
			throws NavException {
		ResolverNode rNode = ResolverNodeFactory.getResolverNode("FormDataSourceField", type);
		String name = rNode.getNode().attributeValue("name");
		String rNodeType = rNode.getInfoValue("Type");
		NodeGOT newNode = NodeFactory.createNode(name, rNodeType, "");
		Element formDataSourceField = newNode.xml;
		formDataSourceField.addAttribute("id", innerId);
		formDataSourceField.addAttribute("name", fieldName);
		formDataSourceField.addAttribute("type", type);
		formDataSourceField.addAttribute("createdLayer", tableField.getCreatedLayer());
		formDataSourceField.addAttribute("modifiedLayer", tableField.getModifiedLayer());
		GOTDom4jUtils.setPropertyRefEntityId(formDataSourceField, "Field", tableField.getEntity().getId());
		GOTDom4jUtils.setPropertyRefInnerId(formDataSourceField, "Field", tableField.getId());
		GOTDom4jUtils.setPropertyValue(formDataSourceField, "Field", fieldName);

		return formDataSourceField;
	}

	/**
	 * Queues an in-place rework of the data source on the UI thread and returns at once. Unlike
	 * adjustDSByTable, it keeps the existing elements in the live list, moves them into table
	 * order and deletes the fields that point at no table field. New fields get the current layer.
	 */
	private String adjustDsByTable(final GOTNode ds, final GOTEntity table) {

		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					GOTEntity formNode = ds.getEntity();
					final TreeItem trtmNewTreeitem = FormDataSyn.getTreeItrmByNode(formNode,
							FormDataSyn.treeUis.get(0));
					Element formElement = formNode.toElement();
					Element formDataSource = (Element) formElement.selectSingleNode(ds.getEntityXPath());
					Element datasourceFields = formDataSource.element("FormDataSourceFields");

					// base tracks the element placed last, so each next field is inserted right
					// after it and the final order follows the table fields.
					Element base = null;
					List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
					for (GOTNode tableFieldElement : tableFields) {
						String _id = tableFieldElement.getId();
						List<Element> formDataSourceFieldList = new ArrayList<Element>();
						// Collects the existing fields whose Field refinnerid matches this table
						// field; a Component may own several, one per array item plus its own.
						List<Element> fdsfs = datasourceFields.elements("FormDataSourceField");
						for (Element temp : fdsfs) {
							Element fieldPro = GOTHelper.getProperty(temp, "Field");
							if (_id.equals(fieldPro.attributeValue("refinnerid"))) {
								formDataSourceFieldList.add(temp);
							}
						}
						// With no existing field, a new one is made. For a Component, its
						// array-item fields named "Field.Item" are placed first, followed by the
						// component field.
						if (formDataSourceFieldList.size() == 0) {
							ResolverNode rNode = ResolverNodeFactory.getResolverNode("FormDataSourceField",
									tableFieldElement.getAttributeValue("type"));

							String name = rNode.getNode().attributeValue("name");
							String type = rNode.getInfoValue("Type");
							NodeGOT newNode = NodeFactory.createNode(name, type, "");
							Element formDataSourceField = newNode.xml;
							formDataSourceField.addAttribute("id", NodeGOT.getNextInnerId(formElement));
							formDataSourceField.addAttribute("name", tableFieldElement.getName());
							formDataSourceField.addAttribute("type", tableFieldElement.getAttributeValue("type"));
							formDataSourceField.addAttribute("createdLayer", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
							formDataSourceField.addAttribute("modifiedLayer", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
							GOTDom4jUtils.setPropertyRefEntityId(formDataSourceField, "Field", table.getId());
							GOTDom4jUtils.setPropertyRefInnerId(formDataSourceField, "Field", tableFieldElement.getId());
							GOTDom4jUtils.setPropertyValue(formDataSourceField, "Field",tableFieldElement.getName());

							if ("Component".equals(tableFieldElement.getAttributeValue("type"))) {
								GOTProperty extendsProperty = tableFieldElement.getProperty("Extends");
								if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
									String dataTypeId = extendsProperty.getRefEntityId();
									GOTEntity dataTypes = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, dataTypeId);
									if (dataTypes != null) {
										GOTEntity dataType = dataTypes;
										List<GOTNode> arrayItems = dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
										int length = arrayItems.size();
										for (int i = 0; i < length; i++) {
											GOTNode arrayItem = arrayItems.get(i);
											ResolverNode arrayItemrNode = ResolverNodeFactory.getResolverNode("FormDataSourceField",
													arrayItem.getAttributeValue("type"));

											name = arrayItemrNode.getNode().attributeValue("name");
											type = arrayItemrNode.getInfoValue("Type");
											newNode = NodeFactory.createNode(name, type, "");
											Element arrayItemFormDataSourceField = newNode.xml;
											arrayItemFormDataSourceField.addAttribute("id", NodeGOT.getNextInnerId(formElement));
											arrayItemFormDataSourceField.addAttribute("name", String.format("%s.%s", tableFieldElement.getName(), arrayItem.getName()));
											// The template comes from the array item's type, but
											// the type attribute stored is always "String".
											arrayItemFormDataSourceField.addAttribute("type", "String");
											arrayItemFormDataSourceField.addAttribute("createdLayer", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
											arrayItemFormDataSourceField.addAttribute("modifiedLayer", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
											GOTDom4jUtils.setPropertyRefEntityId(arrayItemFormDataSourceField, "Field", table.getId());
											GOTDom4jUtils.setPropertyRefInnerId(arrayItemFormDataSourceField, "Field", tableFieldElement.getId());
											GOTDom4jUtils.setPropertyValue(arrayItemFormDataSourceField, "Field",String.format("%s.%s", tableFieldElement.getName(), arrayItem.getName()));

											if (base == null) {
												datasourceFields.add((Node) arrayItemFormDataSourceField.detach());
											} else {
												GOTHelp.insertChildAfter(datasourceFields, base, arrayItemFormDataSourceField);
											}
											base = arrayItemFormDataSourceField;
										}
									}
								}
							}
							if (base == null) {
								datasourceFields.add((Node) formDataSourceField.detach());
							} else {
								GOTHelp.insertChildAfter(datasourceFields, base, formDataSourceField);
							}
							base = formDataSourceField;
						} else {
							// Existing matches are renamed in place. For a Component only the
							// first dot segment is replaced: "Old.City" becomes "Addr.City". Plain
							// fields also take the table field's type when it differs.
							for (Element fdsf : formDataSourceFieldList) {
								fdsfs.remove(fdsf);
								Element fieldPro = GOTHelper.getProperty(fdsf, "Field");
								String refinnerid = fieldPro.attributeValue("refinnerid");
								String fdsfName = fdsf.attributeValue("name");
								String tableFieldName = tableFieldElement.getName();
								String tableFieldId = tableFieldElement.getId();
								String fdsfType = fdsf.attributeValue("type");
								String tableFieldType = tableFieldElement.getAttributeValue("type");
								if (tableFieldId.equals(refinnerid)) {
									if ("Component".equals(tableFieldType)) {
										String[] array = fdsfName.split("\\.");
										array[0] = tableFieldName;
										String newFdsfName = "";
										for (int i = 0; i < array.length; i++) {
											if (i == 0) {
												newFdsfName += array[i];
											} else {
												newFdsfName += "." + array[i];
											}
										}
										fdsf.addAttribute("name", newFdsfName);

										if (fieldPro.element("Value") == null) {
											fieldPro.addElement("Value");
										}
										fieldPro.element("Value").setText(newFdsfName);

									} else {
										fdsf.addAttribute("name", tableFieldName);
										if (fieldPro.element("Value") == null) {
											fieldPro.addElement("Value");
										}
										fieldPro.element("Value").setText(tableFieldName);
									}
								}

								if (!"Component".equals(tableFieldType) && !fdsfType.equals(tableFieldType)) {
									fdsf.addAttribute("type", tableFieldType);
								}
							}

						}
						// Existing matched fields are moved after base one by one, so they follow
						// the fields already placed.
						for (Element fdsf : formDataSourceFieldList) {
							if (base == null) {
								datasourceFields.add((Node) fdsf.detach());
							} else {
								GOTHelp.insertChildAfter(datasourceFields, base, fdsf);
							}
							base = fdsf;
						}
					}

					// Fields whose Field refinnerid matches no current table field are deleted
					// from the form.
					List<Element> fdsfs = datasourceFields.elements("FormDataSourceField");
					for (Element fdsf : fdsfs) {
						Element fieldPro = GOTHelper.getProperty(fdsf, "Field");
						String _id = fieldPro.attributeValue("refinnerid");
						GOTNode tableField = null;
						for (GOTNode element : tableFields) {
							if (_id.equals(element.getId())) {
								tableField = element;
								break;
							}
						}
						if (tableField == null) {
							GOTXMLHelper.deleteNode(fdsf);
						}
					}

					String id = table.getId();

					// Same Extends rewrite as in adjustDSByTable: a component keeps the suffix
					// from the last dot of its old value.
					Element FormDesign = formElement.element("FormDesign");
					List<Element> formItems = FormDesign.selectNodes(".//FormItem");
					for (Element formItem : formItems) {
						Element Extends = GOTHelper.getProperty(formItem, "Extends");
						if (Extends == null || !id.equals(Extends.attributeValue("refentityid"))) {
							continue;
						}
						String refinnerid = Extends.attributeValue("refinnerid");
						GOTNode TableField = (GOTNode) table
								.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
						if (TableField == null) {
							continue;
						}
						String name = TableField.getName();
						if ("Component".equals(TableField.getAttributeValue("type"))) {
							String oldName = Extends.element("Value").getText();
							if (oldName.indexOf(".") > 0) {
								oldName = oldName.substring(oldName.lastIndexOf("."), oldName.length());
								name += oldName;
							}
						}
						String extendValue = Extends.element("Value").getText();
						if (!name.equals(extendValue)) {
							Extends.element("Value").setText(name);
						}
					}
					// The form element is stored back in GotXmlDto before its tree item is
					// restored; a VTDException anywhere in the runnable is logged and the update
					// is dropped.
					GotXmlDto.getInstance().updateEntityElement(formElement);
					FormDataSyn.restore(trtmNewTreeitem, null);
				} catch (VTDException e) {
					Logger.getLogger(MergeCleanAllTable.class).error(e);
				}

			}
		});

		// The returned prompt is always empty; all of the work happens later in the queued
		// runnable.
		String formItemPrompt = "";

		return formItemPrompt;
	}
}
