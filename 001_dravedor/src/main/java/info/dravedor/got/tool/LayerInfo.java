/*
 * Builds a modal dialog whose fields and OK behaviour depend on the action string, and performs
 * the module operation when OK is pressed. open creates the shell, calls createFields for the
 * action's inputs, runs its own event loop until the shell is disposed, and returns the last
 * message. execute reads those inputs, mostly the module chosen in the combo through items and
 * selected, and calls static helpers. These helpers find modules under the layers root by their
 * header file and use place to map a header to its source directory or package file. An
 * unrecognised action behaves as module deletion.
 */
package info.dravedor.got.tool;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.PackageFiles;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 层和模块信息操作(按action执行)。模块是安装中层链的一个部署单元：基础层、方案、插件或扩展，
 * 源码形式为目录，打包形式为包文件(zip)，根下有其头文件(Layer.xml ...)。
 * getCurrentLayer 当前编辑范围的信息；createLayer 在最上面的基础层之上建源码层；packLayer 把源码层打成包 layer_名称.lyr；
 * recycleLayer 把打好的层包回收为源码目录(可再编辑)；moduleImport/moduleExport/moduleDelete 导入、导出(包文件)、删除模块。
 */
public class LayerInfo extends Dialog {

	private static Logger log = Logger.getLogger(LayerInfo.class);

	/**
	 * headerName tries the header files in this order, and the first one a module contains decides
	 * its kind.
	 */
	protected static final String LAYER = "Layer.xml";
	protected static final String SOLUTION = "Application.xml";
	protected static final String PLUGIN = "ApplicationPlugin.xml";
	protected static final String EXTENSION = "ApplicationExtension.xml";

	protected final String action;
	/**
	 * Last success or error text; open returns it after the dialog closes, or null if OK was never
	 * pressed.
	 */
	protected String result;
	protected Shell shell;
	protected Text name;
	protected Text label;
	protected Text version;
	protected Text path;
	protected Text info;
	protected Combo combo;
	/**
	 * Kept parallel to the combo entries, so combo index i selects items.get(i).
	 */
	protected List<File> items = new ArrayList<File>();
	protected Label message;
	protected Button ok;

	public LayerInfo(Shell parent, int style, String action) {
		super(parent, style);
		this.action = action;
	}

	public Object open() {
		shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
		shell.setText(getTitle());
		shell.setLayout(new GridLayout(3, false));
		createFields();
		message = new Label(shell, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		data.widthHint = 420;
		message.setLayoutData(data);
		// The current-layer action only shows text, so it gets no OK button.
		if (!"getCurrentLayer".equals(action)) {
			ok = new Button(shell, SWT.PUSH);
			ok.setText("确定");
			ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
			ok.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				try {
					// OK is disabled only after a success, so a failed attempt can be corrected
					// and retried; an error's text replaces the result.
					result = execute();
					ok.setEnabled(false);
				} catch (Exception ex) {
					log.error(getTitle() + "失败", ex);
					// Falls back to toString for exceptions without a message.
					result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				}
				message.setText(result);
				shell.pack();
			}));
		}
		Button close = new Button(shell, SWT.PUSH);
		close.setText("关闭");
		// Close spans all three columns when there is no OK button, and otherwise takes the one
		// column left beside it.
		close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, ok == null, false, ok == null ? 3 : 1, 1));
		close.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
		shell.pack();
		SWTUtils.showInScreenCenter(shell);
		shell.open();
		Display display = getParent().getDisplay();
		// The local event loop blocks the caller until close disposes the shell, so open returns
		// only after the dialog is gone.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	protected String getTitle() {
		switch (action) {
		case "getCurrentLayer":
			return "当前层";
		case "createLayer":
			return "创建层";
		case "recycleLayer":
			return "回收层";
		case "packLayer":
			return "打层";
		case "moduleImport":
			return "导入模块";
		case "moduleExport":
			return "导出模块";
		default:
			return "删除模块";
		}
	}

	protected void createFields() {
		switch (action) {
		case "getCurrentLayer":
			info = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
			data.widthHint = 420;
			info.setLayoutData(data);
			info.setText(currentInfo());
			break;
		case "createLayer":
			name = addText("层名", "");
			label = addText("标签", "");
			version = addText("版本", "1.0.0");
			// The top base layer is shown read-only because the new layer is always placed on it.
			addText("下层", topLayer()).setEditable(false);
			break;
		case "recycleLayer":
			// Recycling lists only packaged layers, while packing lists only source layers.
			addCombo("层包", modules(LAYER, false));
			break;
		case "packLayer":
			addCombo("源码层", modules(LAYER, true));
			break;
		case "moduleImport":
			path = addPath("模块包", false);
			break;
		case "moduleExport":
			addCombo("模块", modules(null, null));
			path = addPath("导出到", true);
			path.setText(System.getProperty("user.home"));
			break;
		default:
			addCombo("模块", modules(null, null));
		}
	}

	protected String execute() throws Exception {
		switch (action) {
		case "createLayer":
			Element layer = DocumentHelper.createElement("Layer");
			String layerName = name.getText().trim();
			// E.g. "sales2" passes, while "Sales", "2x" and "app" are rejected; the three reserved
			// names are the directories place uses for solutions, plugins and extensions.
			if (!layerName.matches("[a-z][a-z0-9]*") || Arrays.asList("app", "plg", "ext").contains(layerName)) {
				throw new ERPException("层名须为小写字母开头的小写字母和数字，且不能是app、plg、ext");
			}
			layer.addElement("name").setText(layerName);
			layer.addElement("version").setText(version.getText().trim());
			layer.addElement("label").setText(label.getText().trim());
			layer.addElement("namespace").setText("dravedor.erp.layers." + layerName);
			layer.addElement("lowerLayer").setText(topLayer());
			return create(LAYER, layer);
		case "recycleLayer":
			File lyr = selected();
			// The package's own Layer.xml decides the target directory; the package file is
			// deleted only after it has been unzipped there.
			File dir = place(LAYER, header(lyr, LAYER), false);
			ZipUtil.unZipFiles(lyr.getPath(), dir.getPath());
			Files.delete(lyr.toPath());
			return "已回收为源码层：" + relative(dir);
		case "packLayer":
			return packModule(selected());
		case "moduleImport":
			return importModule(new File(path.getText().trim()));
		case "moduleExport":
			File module = selected();
			if (StringUtils.isBlank(path.getText())) {
				throw new ERPException("请选择导出目录");
			}
			// The exported file takes the name the module would have when packed in place, e.g.
			// layer_x.lyr for layer x, whichever form it has now.
			File target = new File(path.getText().trim(), place(headerName(module), header(module), true).getName());
			// A source directory is zipped directly into the target, and a package is copied as it
			// is.
			if (module.isDirectory()) {
				pack(module, target);
			} else {
				FileUtils.copyFile(module, target);
			}
			return "已导出：" + target.getPath();
		default:
			return deleteModule(selected());
		}
	}

	/**
	 * 当前编辑范围及其层(方案、插件、扩展)的头信息
	 */
	protected String currentInfo() {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		StringBuilder text = new StringBuilder(String.format("编辑范围：层【%s】方案【%s】插件【%s】用户【%s】\n",
				layerService.getCurrentLayer(), StringUtils.defaultString(layerService.getCurrentSolutionName()),
				StringUtils.defaultString(layerService.getCurrentSolutionPluginName()), layerService.getCurrentUserId()));
		// For each module in the current edit scope, appends every header element as name and
		// text, then its form and path.
		for (File module : modules(null, null)) {
			String headerName = headerName(module);
			Element header = header(module, headerName);
			if (inEditScope(headerName, header)) {
				for (Object element : header.elements()) {
					text.append(((Element) element).getName()).append("：").append(((Element) element).getText()).append("\n");
				}
				text.append(module.isDirectory() ? "源码：" : "包：").append(module.getPath());
			}
		}
		return text.toString();
	}

	protected Text addText(String labelText, String value) {
		new Label(shell, SWT.NONE).setText(labelText);
		Text text = new Text(shell, SWT.BORDER);
		text.setText(value);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	protected void addCombo(String labelText, List<File> modules) {
		new Label(shell, SWT.NONE).setText(labelText);
		combo = new Combo(shell, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		items = modules;
		for (File module : modules) {
			combo.add(relative(module));
		}
		if (!modules.isEmpty()) {
			combo.select(0);
		}
	}

	protected Text addPath(String labelText, boolean directory) {
		new Label(shell, SWT.NONE).setText(labelText);
		Text text = new Text(shell, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		Button browse = new Button(shell, SWT.PUSH);
		browse.setText("浏览...");
		browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String chosen;
			if (directory) {
				chosen = new DirectoryDialog(shell).open();
			} else {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.lyr;*.app;*.plugin;*.ext" });
				chosen = dialog.open();
			}
			if (chosen != null) {
				text.setText(chosen);
			}
		}));
		return text;
	}

	protected File selected() {
		if (combo.getSelectionIndex() < 0) {
			throw new ERPException("没有可选的模块");
		}
		return items.get(combo.getSelectionIndex());
	}

	/**
	 * 导入模块包：放到其在安装中的位置；层须在最上面的基础层之上
	 */
	protected String importModule(File file) throws IOException {
		// isPackage must accept the file, and it must contain one of the four headers; otherwise
		// the import fails here.
		String headerName = PackageFiles.isPackage(file) ? headerName(file) : null;
		if (headerName == null) {
			throw new ERPException("不是模块包：" + file.getPath());
		}
		Element header = header(file, headerName);
		File target = place(headerName, header, true);
		// Rejected if the module already exists in either form, packed or source.
		if (target.exists() || place(headerName, header, false).exists()) {
			throw new ERPException("模块已存在：" + relative(target));
		}
		// A layer's lowerLayer must equal the current top base layer, so an imported layer can
		// only go on top of the stack.
		if (LAYER.equals(headerName) && !topLayer().equals(header.elementText("lowerLayer"))) {
			throw new ERPException(String.format("层%s的下层%s不是最上面的基础层%s", header.elementText("name"),
					header.elementText("lowerLayer"), topLayer()));
		}
		FileUtils.copyFile(file, target);
		reload();
		return "已导入：" + relative(target);
	}

	/**
	 * 删除模块：不能删当前编辑范围的、其上还有层的层、还有插件或扩展的方案
	 */
	protected String deleteModule(File module) throws IOException {
		String headerName = headerName(module);
		Element header = header(module, headerName);
		String moduleName = header.elementText("name");
		if (inEditScope(headerName, header)) {
			throw new ERPException("不能删除当前编辑范围的模块，请先切换编辑范围：" + relative(module));
		}
		// A layer whose upper layer is not app has another layer above it.
		if (LAYER.equals(headerName) && !"app".equals(
				ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(moduleName).getUpperLayer())) {
			throw new ERPException("层" + moduleName + "之上还有层，不能删除");
		}
		File root = layersRoot();
		// A solution blocks deletion while plg/<name> lists any entry or an ext directory or
		// .app.ext package exists for it; these are the locations place gives its plugins and
		// extension.
		if (SOLUTION.equals(headerName) && (!PackageFiles.list(new File(root, "plg/" + moduleName)).isEmpty()
				|| new File(root, "ext/" + moduleName).exists() || new File(root, "ext/" + moduleName + ".app.ext").exists())) {
			throw new ERPException("请先删除方案" + moduleName + "的插件和扩展");
		}
		FileUtils.deleteDirectory(module);
		reload();
		return "已删除：" + relative(module);
	}

	/**
	 * 把源码形式的模块打成包，放在其原位置，源码目录删除
	 */
	protected static String packModule(File dir) throws IOException {
		String headerName = headerName(dir);
		Element header = header(dir, headerName);
		if (inEditScope(headerName, header)) {
			throw new ERPException("不能打包当前编辑范围，请先切换编辑范围：" + relative(dir));
		}
		File target = place(headerName, header, true);
		pack(dir, target);
		// The source directory is deleted only after pack has returned without an exception.
		FileUtils.deleteDirectory(dir);
		return "已打包：" + relative(target);
	}

	/**
	 * 建源码形式的模块：目录及其头文件
	 */
	protected static String create(String headerName, Element header) {
		File dir = place(headerName, header, false);
		// Existence is checked in both forms so a module never ends up as both a directory and a
		// package.
		if (dir.exists() || place(headerName, header, true).exists()) {
			throw new ERPException("已存在：" + relative(dir));
		}
		FileUtils.writeDocumentToFile(new File(dir, headerName), DocumentHelper.createDocument(header));
		return "已创建：" + relative(dir);
	}

	/**
	 * 把目录打成zip包
	 */
	protected static void pack(File dir, File zip) throws IOException {
		List<Path> files;
		// Files are sorted so entries follow path order, and entry names are relative to dir with
		// '/' separators; e.g. dir/Layer.xml becomes the entry "Layer.xml" at the package root.
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		// getAbsoluteFile ensures there is a parent to create even when zip is a bare relative
		// file name.
		zip.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * 模块在安装中的位置：源码为目录，打包为包文件
	 */
	protected static File place(String headerName, Element header, boolean packed) {
		// E.g. layer x becomes x or layer_x.lyr at the root, solution s becomes app/s or
		// app/s.app, plugin p of s becomes plg/s/p or plg/s/p.plugin, and the extension of s
		// becomes ext/s or ext/s.app.ext; solutionName is used only for plugins and extensions.
		String moduleName = header.elementText("name");
		String solutionName = header.elementText("solutionName");
		switch (headerName) {
		case LAYER:
			return new File(layersRoot(), packed ? "layer_" + moduleName + ".lyr" : moduleName);
		case SOLUTION:
			return new File(layersRoot(), "app/" + moduleName + (packed ? ".app" : ""));
		case PLUGIN:
			return new File(layersRoot(), "plg/" + solutionName + "/" + moduleName + (packed ? ".plugin" : ""));
		default:
			return new File(layersRoot(), "ext/" + solutionName + (packed ? ".app.ext" : ""));
		}
	}

	/**
	 * 安装中的模块，可按头文件和形式(true源码，false包)筛选，null为不限
	 */
	protected static List<File> modules(String headerName, Boolean source) {
		File root = layersRoot();
		// Scans the root, app, ext and each entry listed under plg, each one level deep.
		List<File> dirs = new ArrayList<File>(Arrays.asList(root, new File(root, "app"), new File(root, "ext")));
		dirs.addAll(PackageFiles.list(new File(root, "plg")));
		List<File> modules = new ArrayList<File>();
		for (File dir : dirs) {
			for (File file : PackageFiles.list(dir)) {
				// Only directories and packages are probed for a header, and anything without one
				// is not a module.
				String name = file.isDirectory() || PackageFiles.isPackage(file) ? headerName(file) : null;
				if (name != null && (headerName == null || headerName.equals(name))
						&& (source == null || source == file.isDirectory())) {
					modules.add(file);
				}
			}
		}
		return modules;
	}

	/**
	 * 模块的头文件名，不是模块时为null
	 */
	protected static String headerName(File module) {
		for (String headerName : new String[] { LAYER, SOLUTION, PLUGIN, EXTENSION }) {
			if (PackageFiles.header(module, headerName) != null) {
				return headerName;
			}
		}
		return null;
	}

	protected static Element header(File module) {
		return header(module, headerName(module));
	}

	protected static Element header(File module, String headerName) {
		return PackageFiles.header(module, headerName);
	}

	/**
	 * 模块是否在当前编辑范围中
	 */
	protected static boolean inEditScope(String headerName, Element header) {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		String layer = layerService.getCurrentLayer();
		switch (headerName) {
		case LAYER:
			// A layer matches when its name is the current layer; the other kinds match only when
			// the current layer is app, plg or ext and their name is the current one, with an
			// extension compared by its solutionName.
			return header.elementText("name").equals(layer);
		case SOLUTION:
			return "app".equals(layer) && header.elementText("name").equals(layerService.getCurrentSolutionName());
		case PLUGIN:
			return "plg".equals(layer) && header.elementText("name").equals(layerService.getCurrentSolutionPluginName());
		default:
			return "ext".equals(layer) && header.elementText("solutionName").equals(layerService.getCurrentSolutionName());
		}
	}

	/**
	 * 最上面的基础层(app之下)
	 */
	protected static String topLayer() {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("app").getLowerLayer();
	}

	protected static File layersRoot() {
		return ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
	}

	protected static String relative(File file) {
		// Paths shown to the user are relative to the layers root with '/' separators, e.g.
		// app/s.app.
		return layersRoot().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
	}

	/**
	 * 模块增删后重新读取模型，打开过模型树时刷新
	 */
	protected static void reload() {
		ObjectContainer.getInstance(GOTManager.class).initialize();
		// The exchange-layer dialog is shown only if a model tree has been registered in
		// FormDataSyn.
		if (!FormDataSyn.treeUis.isEmpty()) {
			GOTMessageDialog.showExchangeLayer();
		}
	}
}
