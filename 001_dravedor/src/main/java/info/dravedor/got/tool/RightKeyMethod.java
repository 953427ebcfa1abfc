/*
 * Builds a resizable dialog for one selected designer node. It lists the methods that node can
 * override, the methods already implemented in the current and lower layers, and a read-only Java
 * preview of the selected method. The constructor lays out the window, wires the listeners and
 * opens the shell empty; open() must be called afterwards to fill it. open() runs initMethod() to
 * build the whitelist of method-name prefixes for the node, then initApp() to derive classId. Two
 * background fetches then load the lists and post their results back to the UI thread, which
 * filters them through the whitelist. Double-click handlers pass classId, the method name and its
 * parameter types to CodeOperateHandler to override or edit, usually closing the dialog on
 * success.
 */
package info.dravedor.got.tool;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.CodeOperateHandler;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jdt.ui.text.JavaTextTools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

@SuppressWarnings(value = { "rawtypes", "unchecked" })
public class RightKeyMethod {
	
	private List currentLayerMethod_List;  //当前层
	private List lowerLayerMethod_List;  //下层
	private Shell shell;
	public String classId;  //实体id
	// Set to the node type only for FormItem nodes; initApp leaves it untouched for other nodes.
	public String buttonFilter;
	private GOTNode element; //被选中节点的element
	// Filled by result_getMethodsCanbeOverride; its selection names the method passed to
	// CodeOperateHandler.overrideMethod.
	private List canOverrideMethod_List;

	// Created in the constructor and disposed in the shell's Dispose listener, so it lives exactly
	// as long as the dialog.
	private Font font;
	
	//部分操作使用的对象
	private SourceViewer methodDetail_Text;
	// Each map is read for "methodName" and "parameterTypes"; the whole list comes from the
	// background override fetch.
	private java.util.List<Map<String, String>> ovList; //可覆盖方法
	// Each map is read for "layer", "methodName", "content", "parameterTypes" and "modifier". It
	// stays null until the implemented-methods result arrives.
	private java.util.List<Map<String, String>> impList; //已实现方法
	
	//界面布局组件
	private SashForm mainComposite;
	
	// Null until initMethod runs; checkMethod compares whole strings against it, so entries act as
	// exact prefixes such as "buttonOK_".
	private java.util.List<String> methods; //当前节点所拥有的property所对应的方法。仅用于控件的FormItem和FormDataSourceField
	
	//构造函数 参入父容器以便于获得shell，该shell用作对话框的父容器
	public RightKeyMethod(Composite parent,GOTNode item) {
		this.element=item;
		// 创建shell
		shell = new Shell(parent.getShell(),SWT.TITLE|SWT.BORDER |SWT.CLOSE|SWT.RESIZE );
		shell.setSize(SWTUtils.zoom(900),SWTUtils.zoom(480));
		
	      //居中显示窗口
	      Monitor monitor = shell.getMonitor();
	      Rectangle bounds = monitor.getBounds();
	      Rectangle rect = shell.getBounds();
	      // Centers on the shell's monitor; with a 1920-wide monitor at x 0 and a 900-wide shell,
	      // x = 0 + (1920 - 900) / 2 = 510.
	      int x = bounds.x + (bounds.width - rect.width) / 2;
	      int y = bounds.y + (bounds.height - rect.height) / 2;
	      shell.setLocation(x, y);
		
		shell.setLayout(new FormLayout());
		
		//设置字体
		font = new Font(shell.getDisplay(),"微软雅黑", 9, SWT.BOLD);
		
		// Three panes share this sash: overridable list, the two layer lists, and the preview.
		// Their 2:3:4 weights are set at the end of the constructor, and initApp may change them
		// to 0:3:4.
		mainComposite = new SashForm(shell, SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right= new FormAttachment(100);
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());

		//左侧列表
		Composite leftComposite = new Composite(mainComposite, SWT.NONE);
		leftComposite.setLayout(new FormLayout());
		
		Label canOverrideMethod_Label = new Label(leftComposite, SWT.NONE);
		canOverrideMethod_Label.setText("可覆盖方法"); 		
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.left= new FormAttachment(0, 10);
		canOverrideMethod_Label.setLayoutData(formData);
		
		// Created without SWT.MULTI, so SWT allows only a single selection here.
		canOverrideMethod_List = new List(leftComposite, SWT.BORDER|SWT.V_SCROLL | SWT.H_SCROLL);
		canOverrideMethod_List.setFont(font);
		formData = new FormData(SWTUtils.zoom(150), SWT.DEFAULT);
		formData.left = new FormAttachment(canOverrideMethod_Label, 0, SWT.LEFT);
		formData.right= new FormAttachment(100);
		formData.bottom= new FormAttachment(100, -40);
		formData.top= new FormAttachment(canOverrideMethod_Label, 6);
		canOverrideMethod_List.setLayoutData(formData);
		
		Button addMethod_Button = new Button(leftComposite, SWT.NONE);
		addMethod_Button.setText("覆盖"); 	
		formData = new FormData(40,25);
		formData.left = new FormAttachment(canOverrideMethod_Label, 0, SWT.LEFT);
		formData.bottom = new FormAttachment(100, -5);
		addMethod_Button.setLayoutData(formData);
		
		// The button and a double-click on the list both end in an overrideMethod call on the
		// selected entry.
		addMethod_Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnoverride_clickHandler();
			}
		});
		
		//中间列表
		SashForm centerComposite = new SashForm(mainComposite, SWT.VERTICAL);
		centerComposite.setLayout(new FormLayout());
		
		Composite currentLayerComposite = new Composite(centerComposite, SWT.NONE);
		currentLayerComposite.setLayout(new FormLayout());
		
		Label currentLayerMethod_Label = new Label(currentLayerComposite, SWT.NONE);
		currentLayerMethod_Label.setText("当前层方法"); 		
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.left= new FormAttachment(0, 10);
		currentLayerMethod_Label.setLayoutData(formData);
		
		currentLayerMethod_List = new List(currentLayerComposite, SWT.BORDER | SWT.V_SCROLL);
		currentLayerMethod_List.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		currentLayerMethod_List.setFont(font);
		formData = new FormData();
		formData.top= new FormAttachment(currentLayerMethod_Label, 6);
		formData.left = new FormAttachment(currentLayerMethod_Label, 0, SWT.LEFT);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		currentLayerMethod_List.setLayoutData(formData);
		
		Composite lowerLayerComposite = new Composite(centerComposite, SWT.NONE);
		lowerLayerComposite.setLayout(new FormLayout());
		
		Label lowerLayerMethod_Label = new Label(lowerLayerComposite, SWT.NONE);
		lowerLayerMethod_Label.setText("下层方法"); 		
		formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left= new FormAttachment(0, 10);
		lowerLayerMethod_Label.setLayoutData(formData);
		
		lowerLayerMethod_List = new List(lowerLayerComposite, SWT.BORDER | SWT.V_SCROLL);
		lowerLayerMethod_List.setFont(font);
		lowerLayerMethod_List.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData();
		formData.top= new FormAttachment(lowerLayerMethod_Label, 6);
		formData.left = new FormAttachment(lowerLayerMethod_Label, 0, SWT.LEFT);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100, -40);
		lowerLayerMethod_List.setLayoutData(formData);
		// Splits the middle pane evenly between current-layer and lower-layer methods.
		centerComposite.setWeights(new int[]{1,1});
		
		//右侧列表
		Composite rightComposite = new Composite(mainComposite, SWT.NONE);
		rightComposite.setLayout(new FormLayout());
		
		Label methodDetail_Label = new Label(rightComposite, SWT.NONE);
		methodDetail_Label.setText("方法内容"); 		
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.left= new FormAttachment(0, 10);
		methodDetail_Label.setLayoutData(formData);
		
		// No vertical ruler is passed, so the preview has no line-number or annotation column.
		methodDetail_Text = new SourceViewer(rightComposite, null, SWT.V_SCROLL|SWT.H_SCROLL);
		formData = new FormData();
		formData.left = new FormAttachment(methodDetail_Label, 0, SWT.LEFT);
		formData.right = new FormAttachment(100,-10);
		formData.bottom = new FormAttachment(100);
		formData.top= new FormAttachment(methodDetail_Label, 6);
		/* set up preferences and color manager */
		IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.jdt.ui");
		// Reads the JDT UI plug-in's instance-scope preferences, so the preview's Java colouring
		// follows that store.
		final JavaTextTools jtt = new JavaTextTools(store);
		/* initialize the viewer with syntax highlighting */
		methodDetail_Text.configure(new JavaSourceViewerConfiguration(jtt.getColorManager(), 
				store, null, null));
		// The font and the JavaTextTools are created by this dialog, so they are released when its
		// shell is disposed.
		shell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				font.dispose();
				jtt.dispose();
			}
		});
		// Preview only; edits go through btnEdit_clickHandler instead.
		methodDetail_Text.setEditable(false);
		methodDetail_Text.getControl().setLayoutData(formData);
		
		// Must run after all three children exist, because SashForm weights are matched to its
		// children in order.
		mainComposite.setWeights(new int[]{2,3,4});
		
		// Listeners are attached before the shell opens, but the lists stay empty until open()
		// loads data.
		event();
		
		shell.open();
		shell.layout();
		
		// Adds this shell to the shared shells list kept in GOTMessageDialog.
		GOTMessageDialog.shells.add(shell);
	}
	
	/**
	 * 异步加载节点对应的方法数据
	 */
	public void open() {
		// The worker thread only queues a runnable, so initMethod and initApp run on the UI
		// thread. Calling open() again reloads every list from scratch.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						initMethod();
						initApp(element);
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * 根据当前节点类型初始化允许的方法前缀
	 */
	private void initMethod() {
		// Recreated on each load, so a reload never keeps prefixes from an earlier node state.
		methods = new ArrayList<>();
		String nodeType = element.getNodeType();
		// A switch on a String throws NullPointerException when the node type is null. Node types
		// other than the two cases leave the list empty.
		switch (nodeType) {
		case "FormDataSourceField":
			methods.add("modifiedField_");
			methods.add("openLookup_");
			methods.add("lookup_");
			methods.add("mainForm_");
			methods.add("dataTip_");
			break;
		case "FormItem":
			String type = element.getAttributeValue("type");
			// Button items accept only handlers named "buttonOK_" followed by the node name.
			if ("Button".equals(type)) {
				methods.add("buttonOK_");
			} else if (type.endsWith("Editor")) {
				// 如果当前FormItem绑定了表/未有表数据源，根据属性DataMethod值决定是否为方法添加dataMethod_
				GOTProperty dataSourcePro = element.getProperty("DataSource");
				// An Editor bound to a data source whose DataMethod is "Normal" gets only
				// dataMethod_; otherwise it gets the field-style prefixes. An unbound Editor gets
				// modifiedEditor_ instead of modifiedField_.
				if (dataSourcePro != null && !StringUtils.isBlank(dataSourcePro.getValue())) {
					GOTProperty dataMethodPro = element.getProperty("DataMethod");
					if (dataMethodPro != null && "Normal".equals(dataMethodPro.getValue())) {
						methods.add("dataMethod_");
					} else {
						methods.add("modifiedField_");
						methods.add("openLookup_");
						methods.add("lookup_");
						methods.add("mainForm_");
						methods.add("dataTip_");
					}
				} else {
					methods.add("modifiedEditor_");
					methods.add("openLookup_");
					methods.add("lookup_");
					methods.add("mainForm_");
					methods.add("dataTip_");
				}
				// Added for every Editor item, whichever branch above ran.
				methods.add("clipboardOK_");//粘贴

			} else if ("Plugin".equals(type) && element.getProperty("PluginType") != null) {
				// Only Radio and Tree plugins get prefixes; other plugin types leave the list
				// empty.
				String pluginType = element.getProperty("PluginType").getValue();
				if ("Radio".equals(pluginType)) {
					methods.add("pluginRadioItemSelect_");
				} else if ("Tree".equals(pluginType)) {
					methods.add("pluginTreeNodeChange_");
					methods.add("pluginTreeNodeAdd_");
					methods.add("pluginTreeNodeDelete_");
				}
			} else if ("TabPage".equals(type)) {
				methods.add("tabPageChanged_");
			} else if ("DataGrid".equals(type)) {
				methods.add("lookupSelect_");
			}
			break;
		}
	}
	
	// Exact match only; a caller must first strip the node name from a full method name.
	private boolean checkMethod(String methodName) {
	    return (methods.contains(methodName));
	}
	/**
	 * 初始化界面数据
	 */
	private void initApp(GOTNode node) {
		try {
			GOTEntity entity = node.getEntity();
			String entityId = entity.getId();
			String entityTemp = entityId;
			// Keeps only the last dot segment for the prefix test, e.g. "app.mod.40Order" becomes
			// "40Order", while entityTemp keeps the full id.
			if (entityId.contains(".")) {
				String[] strs = entityId.split("\\.");
				entityId = strs[strs.length - 1];
			}
			//根据实体id前缀确定类id
			if (entityId.substring(0, 2).equals("30")) {
				classId = entityTemp;
			} else if (entityId.substring(0, 2).equals("40")) {
				if (node.getNodeType().equals("Form")) {
					// With entity "app.mod.40Order" a Form node gets classId
					// "app.mod.40Order-Form-0".
					classId = entityTemp + "-Form-0";
				} else if (node.getNodeType().equals("FormDataSource")) {
					classId = entityTemp + "-FormDataSource-" + node.getId();
				} else if (node.getNodeType().equals("FormDataSourceField")) {
					// A field's grandparent is used as its data source, so the field shares that
					// data source's class id.
					classId = entityTemp + "-FormDataSource-" + node.getParent().getParent().getId();
				} else if (node.getNodeType().equals("FormItem")) {
					if (node.getAttributeValue("type").endsWith("Editor")) {
						GOTProperty dataSourcePro = node.getProperty("DataSource");
						if (dataSourcePro != null && !StringUtils.isBlank(dataSourcePro.getValue())) {
							// Looks up the FormDataSource whose id equals the property's inner id;
							// the Editor then uses that data source's class.
							GOTNode formDataSource = node.getEntity().selectSingleNode(
									String.format("./FormDataSources/FormDataSource[@id='%s']", dataSourcePro.getInnerId()));
							classId = entityTemp + "-FormDataSource-" + formDataSource.getId();
						} else {
							classId = entityTemp + "-Form-0";
						}
					} else {
						classId = entityTemp + "-Form-0";
					}
				} else {
					classId = entityTemp + "-Form-0";
				}
			} else if (entityId.substring(0, 2).equals("80")) {
				//隐藏可覆盖方法列表
				mainComposite.setWeights(new int[]{0,3,4});
				// For this prefix the raw entity id is the class id, as for "30".
				classId = entityTemp;
			}
			if (node.getNodeType().equals("FormItem")) {
				buttonFilter = node.getNodeType();
			}
			// Queued behind the current UI runnable; it titles the shell with the derived id and
			// clears the preview.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					shell.setText("id = "+classId);
					methodDetail_Text.setDocument(new Document(""));
				}
			});
			// Both fetches run on separate threads, so their results can reach the UI thread in
			// either order.
			call_getMethodsImplemented(element);
			call_getMethodsCanbeOverride(element);
		} catch (Exception e) {
			throw new RuntimeException("初始化节点时出现异常", e);
		}
	}
	
	private Object implemented = null;
	private void call_getMethodsImplemented(GOTNode component){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread; the result is parked in a field and read back in the
					// queued UI runnable.
					implemented = CodeOperateHandler.getMethodsImplemented(classId);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							result_getMethodsImplemented(implemented);
						}
					});
				} catch (Exception e) {
					// Failures are only logged, so the current and lower lists simply stay as they
					// were.
					Logger.getLogger(getClass()).error("", e);
				}
			}
		});
		thread.start();
	}
	
	private void result_getMethodsImplemented(Object result) {
		// A null result stops before the lists are touched, leaving them with their earlier
		// contents.
		if (result == null) {
			System.err.println("您要查找的文件不存在");
			return;
		}
		// The fetch can finish after the user has closed the dialog, and touching disposed widgets
		// would throw.
		if (shell.isDisposed()) {
			return;
		}
		//设置方法内容预览
		impList = (java.util.List) result;
		// Both lists are cleared first so a reload through open() does not append duplicates.
		currentLayerMethod_List.removeAll();
		lowerLayerMethod_List.removeAll();
		for (Map<String, String> map : impList) {
			String temp2 = map.get("layer");
			String temp3 = map.get("methodName");
			String nodeType = element.getNodeType();
			// Container nodes show every implemented method. For other nodes a method must end
			// with the node name and its prefix must be whitelisted. With node name "btnSave",
			// "buttonOK_btnSave" has prefix "buttonOK_" and is kept.
			if (!("Form".equals(nodeType) || "Table".equals(nodeType) || "FormDataSource".equals(nodeType) || "Class".equals(nodeType))) {
				String nodeName = getNodeName();
				if(!temp3.endsWith(nodeName) || !checkMethod(temp3.substring(0, temp3.lastIndexOf(nodeName)))) {
					continue;
				}
			}
			// Entries whose layer equals LayerService's current layer go to the upper list; every
			// other layer goes to the lower list.
			if (temp2.equals(((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer())) {
				currentLayerMethod_List.add(temp3);
			}else {
				lowerLayerMethod_List.add(temp3);
			}
		}
		//默认将第一个选中且焦点集中在第一个   若两个列表都无数据则焦点失去
		if (currentLayerMethod_List.getItems() != null && currentLayerMethod_List.getItems().length > 0) {
			currentLayerMethod_List.setSelection(0);
			setTextContent(currentLayerMethod_List.getItem(0));
		}else if (lowerLayerMethod_List.getItems() != null && lowerLayerMethod_List.getItems().length > 0) {
			lowerLayerMethod_List.setSelection(0);
			setTextContent(lowerLayerMethod_List.getItem(0));
		}
	}
	
	private Object overRide = null;
	private void call_getMethodsCanbeOverride(GOTNode component){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					overRide = CodeOperateHandler.getMethodsCanbeOverride(classId);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							result_getMethodsCanbeOverride(overRide);
						}
					});
				} catch (Exception e) {
					Logger.getLogger(getClass()).error("", e);
				}
			}
		});
		thread.start();
	}
	
	private void result_getMethodsCanbeOverride(Object result) {
		// A null result leaves the overridable list as it was.
		if (result == null) {
			return;
		}
		//设置可覆盖方法列表
		if (!shell.isDisposed()) {
			
			// Cleared first so repeated loads through open() replace rather than append.
			canOverrideMethod_List.removeAll();
			ovList = (java.util.List) result;
			for (Map<String, String> map : ovList) {
				String temp3 = map.get("methodName");
				String nodeType = element.getNodeType();
				// Overridable names are matched whole, so for items only bare prefixes such as
				// "buttonOK_" pass. Form, Table and FormDataSource nodes show every entry.
				if(("Form".equals(nodeType) || "Table".equals(nodeType) || "FormDataSource".equals(nodeType) || checkMethod(temp3))) {
					canOverrideMethod_List.add(temp3);
				}
			}
		}
	}
	
	/**
	 *事件处理 
	 */
	private void event() {
		//可覆盖方法双击
		canOverrideMethod_List.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				deal();
			}
		});
		
		//当前层方法单击
		currentLayerMethod_List.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// A selection event here means one item is selected, so element 0 is the chosen
				// method name.
				String[] count = currentLayerMethod_List.getSelection();
				setTextContent(count[0]); 
			}
		});
		
		//当前层方法双击
		currentLayerMethod_List.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				btnEdit_clickHandler();
			}
		});
		
		//下层方法单击
		lowerLayerMethod_List.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String[] count = lowerLayerMethod_List.getSelection();
				setTextContent(count[0]); 
			}
		});
		
		//下层方法双击
		lowerLayerMethod_List.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					textDown_doubleClickHandler();
				} catch (Exception e) {
					// Any failure in the override is logged so the event loop keeps running.
					Logger.getLogger(RightKeyMethod.class).error("", e);
				}
			}
		});
	}
	
	/**
	 * 设置方法预览代码
	 */
	private void setTextContent(String selectStr) {
		// No break, so when two entries share a name the last one's content is shown; with no
		// match the preview keeps its old document.
		for(Map<String, String> map : impList){
			String temp3 = map.get("methodName");
			if (temp3.equals(selectStr)) {
				methodDetail_Text.setDocument(new Document(formatCode(map.get("content"))));
			}
		}
	}
	
	/**
	 * 保持代码唯美
	 * @param originCode 原代码
	 * @return 去除公共缩进后的代码
	 */
	private String formatCode(String originCode) {
		// Splits on LF or CRLF; only code that opens with an annotation or a comment line is
		// re-indented.
		String split[] = originCode.split("\r?\n");
		if (split.length > 1 && (split[0].startsWith("@") || split[0].startsWith("/*"))) {
			int left = 0;
			// The indent to strip is taken from the first non-blank line after the header, with
			// each tab counted as four spaces.
			for (int i = 1; i < split.length; i++) {
				String item = split[i];
				if (StringUtils.isBlank(item)) {
					continue;
				}
				item = item.replace("\t", "    ");
				left = countLeadingSpaces(item);
				break;
			}
			// When that line starts at column 0 there is nothing to strip, so the text is returned
			// unchanged.
			if (left < 1) {
				return originCode;
			}
			StringBuilder formatString = new StringBuilder();
			formatString.append(split[0]).append(System.lineSeparator());
			for (int i = 1; i < split.length; i++) {
				String item = split[i];
				item = item.replace("\t", "    ");
				
				int currentLeft = countLeadingSpaces(item);
				
				// Removes the smaller of the common indent and the line's own indent. With left 4,
				// "        x();" becomes "    x();" and "  }" becomes "}". Each line, the last
				// included, ends with the system line separator.
				formatString.append(item.substring(left < currentLeft ? left : currentLeft)).append(System.lineSeparator());
			}
			return formatString.toString();
		}
		return originCode;
	}
	
	/**
	 * 统计行首空白中的空格数
	 */
	private int countLeadingSpaces(String text) {
		int leadingSpaces = 0;
		// Scans all leading whitespace but counts only spaces; "  \t x" yields 3.
		for (int j = 0; j < text.length() && Character.isWhitespace(text.charAt(j)); j++) {
			if (text.charAt(j) == ' ') {
				leadingSpaces++;
			}
		}
		return leadingSpaces;
	}
	
	/**
	 *运行覆盖方法
	 */
	protected void btnoverride_clickHandler (){
		// A null or empty selection means there is nothing to override.
		String[] count = canOverrideMethod_List.getSelection();
		if (count == null || count.length == 0) {
			return;
		}
		if(count.length > 1)
			GOTMessageDialog.alert("请选中一行，不支持多选");
		String parameterTypes = null;
		// Without a break the last entry with a matching name supplies the parameter types.
		for(Map<String, String> map : ovList){
			String temp2 = map.get("methodName");
			if (temp2.equals(count[0])) {
				parameterTypes = map.get("parameterTypes");
			}
		}
		String nodeName = getNodeName();
		
		// Only Button and Plugin items get a javadoc text, e.g. "Button-Save" or
		// "Plugin(Tree)-Menu" from the type, plugin type and Label property.
		String javadoc = "";
		if(element.getNodeType().equals("FormItem")) {
			String type = element.getAttributeValue("type");
			
			if("Button".equals(type)) {
				javadoc = String.format("%s-%s", type, element.getProperty("Label").getValue());
			}else if("Plugin".equals(type)) {
				javadoc = String.format("%s(%s)-%s", type, element.getProperty("PluginType").getValue(), element.getProperty("Label").getValue());
			}
		}
		
		boolean actionResult = false;
		try {
			// The node name is passed so the new method can be tied to this node; for non-item
			// nodes getNodeName returns null.
			actionResult = CodeOperateHandler.overrideMethod(classId, count[0], nodeName, parameterTypes,javadoc);
		} catch (Exception e) {
			// On failure the error is logged and the dialog stays open.
			Logger.getLogger(getClass()).error(e);
			return;
		}
		// Success closes the dialog; a false result leaves it open with its lists unchanged.
		if (actionResult) {
			shell.close();
		} else {
			System.err.println("添加方法失败");
		}
	}
	
	private String getNodeName() {
		String nodeName = "";
		// Only FormItem and FormDataSourceField nodes have a name; other node types get null.
		if(element != null && element.getNodeType().equals("FormItem") || element.getNodeType().equals("FormDataSourceField")) {
			nodeName = element.getName();
			// Dotted field names are rewritten only when the referenced table field has type
			// "Component".
			if(nodeName.contains(".") && element.getNodeType().equals("FormDataSourceField")){
				GOTProperty property = element.getProperty("Field");
				String refEntityId = property.getRefEntityId();
				String refInnerId = property.getRefInnerId();
				GOTEntity tableNode = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refEntityId);
				if(tableNode != null) {
					GOTNode field;
					try {
						field = tableNode.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", refInnerId));
						if(field != null && "Component".equals(field.getAttributeValue("type"))) {
							//如果是组件表，则修改节点名称为"组件表名_字段名"
							String[] names = nodeName.split("\\.");
							if(names.length > 2) {
								// For "app.order.item": componentName is "order_item", and the 3
								// characters before it give appId "app", so the result is
								// "app$order_item". For "a.b.order.item" the result is
								// "a_b$order_item".
								String componentName = names[names.length - 2] + "_" + names[names.length - 1];
								String appId = nodeName.substring(0, nodeName.length() - componentName.length() - 1);
								appId = appId.replace(".", "_");
								if(StringUtils.isNotBlank(appId)) {
									nodeName = appId + "$" + componentName;
								}else {
									nodeName = componentName;
								}
							}else if(names.length == 2) {
								// Two segments are joined directly, so "order.item" becomes
								// "order_item".
								nodeName = names[names.length - 2] + "_" + names[names.length - 1];
							}
						}
					} catch (VTDException e) {
						// A parse failure is logged and the plain dotted name is kept.
						Logger.getLogger(getClass()).error("解析节点失败", e);
					}
				}
				
				
			}
		}else {
			return null;
		}
		return nodeName;
	}
	
	private void deal() {
		String[] count = canOverrideMethod_List.getSelection();
		// Same flow as the override button, but a thrown error is also shown to the user in a
		// dialog.
		if (count.length == 0) {
			return;
		}
		if(count.length > 1)
			GOTMessageDialog.alert("请选中一行，不支持多选");
		String parameterTypes = null;
		for(Map<String, String> map : ovList){
			String temp2 = map.get("methodName");
			if (temp2.equals(count[0])) {
				parameterTypes = map.get("parameterTypes");
			}
		}
		String nodeName = getNodeName();
		
		String javadoc = "";
		if(element.getNodeType().equals("FormItem")) {
			String type = element.getAttributeValue("type");
			
			if("Button".equals(type)) {
				javadoc = String.format("%s-%s", type, element.getProperty("Label").getValue());
			}else if("Plugin".equals(type)) {
				javadoc = String.format("%s(%s)-%s", type, element.getProperty("PluginType").getValue(), element.getProperty("Label").getValue());
			}
		}
		
		boolean actionResult = false;
		try {
			actionResult = CodeOperateHandler.overrideMethod(classId, count[0], nodeName, parameterTypes,javadoc);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e);
			// The dialog stays open after the error so the user can pick another method.
			MessageDialog.openError(shell, "异常", e.getMessage());
			return;
		}
		if (actionResult) {
			shell.close();
		} else {
			System.err.println("添加方法失败");
		}
	}
	
	/**
	 * 按段数截取点分隔名称的末尾部分
	 */
	public static String fmt(String tar,int i) {
		//不含点则原样返回
		if(!tar.contains(".")){
			return tar;
		}
		// With "a.b.c", a count of 1 gives "c" and 2 gives "b.c". A name with two or fewer
		// segments and a count of 2 is returned whole, and any other count returns the input
		// unchanged.
		if(i == 1) {
			String[] name = tar.split("\\.");
			tar = name[name.length - 1];
		}else if( i == 2) {
			String[] name = tar.split("\\.");
			if(name.length <= 2) {
				return tar;
			}
			tar = name[name.length - 2] + "."+ name[name.length - 1];
		}
		return tar;
	}
	
	/**
	 *下层方法双击
	 */
	protected void textDown_doubleClickHandler() {
		String[] count = lowerLayerMethod_List.getSelection();
		if (count == null || count.length == 0) {
			return;
		}
		// Lower-layer methods are reimplemented in the current class with no node name and no
		// javadoc.
		String selectMethodName  = lowerLayerMethod_List.getSelection()[0];
		String parameterTypes = null;
		for(Map<String, String> map : impList){
			String temp2 = map.get("methodName");
			if (temp2.equals(selectMethodName)) {
				parameterTypes = map.get("parameterTypes");
			}
		}
		
		boolean actionResult = false;
		try {
			//下层方法覆盖没有javadoc
			actionResult = CodeOperateHandler.overrideMethod(classId, selectMethodName, null, parameterTypes,"");
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e);
			return;
		}

		if (actionResult) {
			// On success the dialog stays open and reloads, so the method moves from the lower
			// list to the current list.
			open();
		}
	}
	
	/**
	 *当前方法编辑 
	 */
	protected void btnEdit_clickHandler() {
		//只能选择一行
		if (currentLayerMethod_List.getSelectionCount() != 1) {
			return;
		}
		// Exactly one item is selected at this point, checked just above.
		String selectMethodName = currentLayerMethod_List.getSelection()[0];
		String parameterTypes = null;
		for(Map<String, String> map : impList){
			String temp2 = map.get("methodName");
			if (temp2.equals(selectMethodName)) {
				parameterTypes = map.get("parameterTypes");
				// Unlike the override handlers, the first entry with a matching name wins.
				break;
			}
		}
		try {
			CodeOperateHandler.editMethod(classId, selectMethodName,parameterTypes);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e);
			MessageDialog.openError(shell, "异常", e.getMessage());
		}
		// Runs whether or not editMethod threw, so the dialog closes even after the error dialog.
		shell.close();
	}
	
	/**
	 *删除当前方法 暂未使用
	 */
	protected void btnDel_clickHandler() {
		String[] count = currentLayerMethod_List.getSelection();
		if (count == null || count.length == 0) {
			return;
		}
		// Takes the text after the first space as the method name, so the item must read "modifier
		// name"; without a space, index 1 throws.
		String selectItem  = count[0].split(" ")[1];
		String parameterTypes = null;
		for(Map<String, String> map : impList){
			String modifier = map.get("modifier");
			String methodName = map.get("methodName");
			String temp3 = modifier +" "+methodName;
			// Entries are matched on "modifier methodName", the same form as the item text.
			if (temp3.equals(count[0])) {
				parameterTypes = map.get("parameterTypes");
			}
		}
		boolean actionResult = false;
		try {
			// A thrown error is logged and leaves actionResult false, so it also reports the
			// failure.
			actionResult = CodeOperateHandler.deleteMethod(classId, selectItem, parameterTypes);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("",e);
		}
		if (actionResult) {
			shell.close();
		} else {
			System.err.println("删除失败");
		}
	}
}
