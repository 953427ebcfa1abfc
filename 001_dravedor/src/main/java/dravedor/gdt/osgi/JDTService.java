/*
 * Edits the LayerProject Java sources with standalone JDT DOM parsing. parse() builds
 * binding-resolved ASTs, using the source directory as source path and the installation's
 * WEB-INF/lib jars as classpath. The rename methods pick candidate files by a plain text search;
 * rename() then collects ReplaceEdits for names whose bindings pass a predicate and writes them
 * back through apply(). renameClass and renamePackage afterwards move the files on disk.
 * getLayerClasses maps a class id to its class names per layer up to the current layer, which
 * createLayerClass uses to generate a missing class and its base class.
 */
package dravedor.gdt.osgi;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.osgi.interfaces.INotificationListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * 层的Java代码服务：在安装的LayerProject源码上(org.eclipse.jdt.core.dom，不需要工作空间中的Java项目)重命名类、方法、变量和包，
 * 检查编译错误，提升实体后在当前层生成其类；编辑范围变化时向监听者发送通知("LayerChange")。
 */
public class JDTService {

	private static Logger log = Logger.getLogger(JDTService.class);

	/**
	 * A copy-on-write list lets listeners register while notifyListeners is iterating, without a
	 * ConcurrentModificationException.
	 */
	private final List<INotificationListener> listeners = new CopyOnWriteArrayList<>();

	public void registerListener(INotificationListener listener) {
		listeners.add(listener);
	}

	/**
	 * 在界面线程上通知每个监听者
	 */
	public void notifyListeners(String msg) {
		for (INotificationListener listener : listeners) {
			// asyncExec returns at once; each callback is queued to run later on the SWT UI
			// thread.
			Display.getDefault().asyncExec(() -> listener.onNotification(msg));
		}
	}

	/**
	 * 实体已由设计器服务保存(XML及其生成的代码)：刷新工作空间，引用这些文件的项目随之更新
	 */
	public void saveEntity() {
		try {
			// The whole workspace is refreshed to infinite depth with no progress monitor;
			// failures are only logged.
			ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			log.warn("刷新工作空间失败", e);
		}
	}

	/**
	 * 实体从layer层提升到当前层后，当前层缺少的Table类、Form类以下层的类为父类生成(数据源的类在覆盖其方法时生成)；
	 * Class、Enum、Report的代码由设计器服务保存时生成
	 */
	public void promoteEntity(String entityXml, String layer) {
		try {
			Element entity = DocumentHelper.parseText(entityXml).getRootElement();
			// Form classes are addressed as "<id>-Form-0" and tables by the bare id. "x.Y-Form-0"
			// splits into three parts, but parts[1] is "Form", so getLayerClasses takes its plain
			// Form branch.
			String classId = entity.attributeValue("id") + ("Form".equals(entity.getName()) ? "-Form-0" : "");
			if ("Table".equals(entity.getName()) || "Form".equals(entity.getName())) {
				// createLayerClass runs while the log text is built, so the class is generated
				// even when info logging is off; the file it returns is what gets logged.
				log.info(String.format("%s由%s层提升，当前层的类：%s", classId, layer, createLayerClass(classId)));
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller never sees a failed promotion.
			log.error("提升实体的Java代码失败", e);
		}
	}

	public void renameClass(String packageName, String className, String newName) throws Exception {
		File file = getSourceFile(packageName + "." + className);
		// This matches references to the type and to its constructors, which share the class name;
		// generic uses such as Foo<String> match through erasure.
		rename(file, className, newName, (b, type) -> b instanceof ITypeBinding
				&& ((ITypeBinding) b).getErasure().isEqualTo(type)
				|| b instanceof IMethodBinding && ((IMethodBinding) b).isConstructor()
						&& ((IMethodBinding) b).getDeclaringClass().getErasure().isEqualTo(type));
		// The file is renamed only after all source edits are written, and it stays in the same
		// directory.
		Files.move(file.toPath(), new File(file.getParentFile(), newName + ".java").toPath());
	}

	/**
	 * 类的字段(包括常量)重命名
	 */
	public void renameVariable(String packageName, String className, String oldName, String newName) throws Exception {
		// Only fields declared by the first type in the file match. getVariableDeclaration maps a
		// field seen through a generic instantiation back to its declaration.
		rename(getSourceFile(packageName + "." + className), oldName, newName,
				(b, type) -> b instanceof IVariableBinding && ((IVariableBinding) b).isField()
						&& ((IVariableBinding) b).getVariableDeclaration().getDeclaringClass().isEqualTo(type));
	}

	/**
	 * 方法及其覆盖方法的重命名；参数以JDT签名给出("QCommandArg;"、"Ljava.lang.String;"、"J")，按类型的简单名称比较
	 */
	public void renameMethod(String packageName, String className, String oldName, String[] parameterSignatures,
			String newName) throws Exception {
		rename(getSourceFile(packageName + "." + className), oldName, newName, (b, type) -> {
			if (!(b instanceof IMethodBinding)) {
				return false;
			}
			// getMethodDeclaration strips generic instantiation, so calls on parameterized
			// receivers compare with the declared method.
			IMethodBinding method = ((IMethodBinding) b).getMethodDeclaration();
			// A reference matches when the declaring type has a method named oldName with these
			// parameter types and the referenced method either is that method or overrides it, so
			// overriders in other files are renamed too.
			return Arrays.stream(type.getDeclaredMethods())
					.anyMatch(m -> m.getName().equals(oldName) && isSignature(m, parameterSignatures)
							&& (m.isEqualTo(method) || method.overrides(m)));
		});
	}

	/**
	 * Types are compared by erased simple name. "Ljava.lang.String;" becomes "java.lang.String",
	 * then "String"; "QCommandArg;" gives "CommandArg"; "J" gives "long", which equals the name of
	 * a long parameter.
	 */
	private static boolean isSignature(IMethodBinding method, String[] parameterSignatures) {
		ITypeBinding[] types = method.getParameterTypes();
		if (types.length != parameterSignatures.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			String name = Signature.toString(Signature.getTypeErasure(parameterSignatures[i]));
			if (!Signature.getSimpleName(name).equals(types[i].getErasure().getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 包及其子包重命名：包声明、导入和限定名，文件移到新包的目录
	 */
	public void renamePackage(String packageName, String newPackageName) throws Exception {
		File dir = new File(getSourceDir(), packageName.replace('.', '/'));
		if (!dir.isDirectory()) {
			throw new FileNotFoundException("包不存在：" + packageName);
		}
		// Candidates are all files containing the package name as text, so files outside the
		// package that import or qualify it are edited as well.
		Map<File, CompilationUnit> units = parse(getSourceFiles(packageName));
		for (Map.Entry<File, CompilationUnit> unit : units.entrySet()) {
			MultiTextEdit edit = new MultiTextEdit();
			unit.getValue().accept(new ASTVisitor() {
				@Override
				public boolean preVisit2(ASTNode node) {
					// Only names bound to a package are rewritten. Returning false stops descent,
					// so the inner a.b of a.b.c gets no second, overlapping edit, which
					// MultiTextEdit would reject.
					if (node instanceof Name) {
						IBinding binding = ((Name) node).resolveBinding();
						String name = binding instanceof IPackageBinding ? binding.getName() : "";
						// The "." suffix limits the match to subpackages: renaming "a.b" to "x.y"
						// turns "a.b.c" into "x.y.c" but leaves "a.bc" untouched.
						if (name.equals(packageName) || name.startsWith(packageName + ".")) {
							edit.addChild(new ReplaceEdit(node.getStartPosition(), node.getLength(),
									newPackageName + name.substring(packageName.length())));
							return false;
						}
					}
					return true;
				}
			});
			if (edit.hasChildren()) {
				apply(unit.getKey(), edit);
			}
		}
		Path newDir = new File(getSourceDir(), newPackageName.replace('.', '/')).toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			// Reverse order lists children before their parents, so files are moved out first and
			// each directory is deleted once it is empty.
			paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path path : paths) {
			if (Files.isDirectory(path)) {
				Files.delete(path);
			} else {
				// The relative layout is kept: with old dir a/b, a/b/c/X.java moves to <new
				// dir>/c/X.java.
				Path target = newDir.resolve(dir.toPath().relativize(path));
				Files.createDirectories(target.getParent());
				Files.move(path, target);
			}
		}
	}

	/**
	 * LayerProject中是否有编译错误(以WEB-INF/lib的jar为类路径)
	 */
	public boolean isLayerProjectHasCompileError() throws Exception {
		boolean hasError = false;
		// Every .java file under the source directory is parsed; each error is logged with its
		// file and line before the result is returned.
		for (CompilationUnit unit : parse(list(getSourceDir().toPath())).values()) {
			for (IProblem problem : unit.getProblems()) {
				if (problem.isError()) {
					log.warn(String.format("编译错误 %s:%d %s", new String(problem.getOriginatingFileName()),
							problem.getSourceLineNumber(), problem.getMessage()));
					hasError = true;
				}
			}
		}
		return hasError;
	}

	/**
	 * 声明在declaringFile中的名称oldName改为newName：LayerProject中所有绑定满足matches(绑定, 声明类)的引用
	 */
	private void rename(File declaringFile, String oldName, String newName, BiPredicate<IBinding, ITypeBinding> matches)
			throws Exception {
		if (!declaringFile.isFile()) {
			throw new FileNotFoundException("类不存在：" + declaringFile);
		}
		// Only files containing oldName as text are parsed. If the declaring file lacks the name,
		// it is not in the map and the rename fails below.
		Map<File, CompilationUnit> units = parse(getSourceFiles(oldName));
		CompilationUnit declaring = units.get(declaringFile);
		if (declaring == null) {
			throw new ERPException(String.format("%s中没有%s", declaringFile.getName(), oldName));
		}
		// The first type declared in the file is the reference type passed to every predicate.
		ITypeBinding type = ((AbstractTypeDeclaration) declaring.types().get(0)).resolveBinding();
		List<File> changed = new ArrayList<>();
		for (Map.Entry<File, CompilationUnit> unit : units.entrySet()) {
			MultiTextEdit edit = new MultiTextEdit();
			unit.getValue().accept(new ASTVisitor() {
				@Override
				public boolean visit(SimpleName node) {
					// Only identifiers equal to oldName have their binding tested, and returning
					// false is enough because a SimpleName has no children.
					if (node.getIdentifier().equals(oldName) && matches.test(node.resolveBinding(), type)) {
						edit.addChild(new ReplaceEdit(node.getStartPosition(), node.getLength(), newName));
					}
					return false;
				}
			});
			if (edit.hasChildren()) {
				apply(unit.getKey(), edit);
				changed.add(unit.getKey());
			}
		}
		// No edit in any file means no binding matched, which is reported as the name being
		// absent.
		if (changed.isEmpty()) {
			throw new ERPException(String.format("%s中没有%s", declaringFile.getName(), oldName));
		}
		log.info(String.format("重命名【%s -> %s】：%s", oldName, newName, changed));
	}

	/**
	 * 以绑定解析这些源文件：源码路径为LayerProject，类路径为安装的WEB-INF/lib/*.jar
	 */
	public Map<File, CompilationUnit> parse(List<File> files) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		Map<String, String> options = new HashMap<>();
		// Compliance options are set for Java 17, while the AST level is the latest the library
		// knows.
		JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
		parser.setCompilerOptions(options);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setResolveBindings(true);
		// Binding recovery keeps partial bindings when referenced types cannot be resolved.
		parser.setBindingsRecovery(true);
		// The final true adds the running VM's boot classpath, so JDK types resolve without being
		// listed.
		parser.setEnvironment(getClasspath(), new String[] { getSourceDir().getPath() }, new String[] { "UTF-8" }, true);
		Map<File, CompilationUnit> units = new LinkedHashMap<>();
		String[] paths = files.stream().map(File::getPath).toArray(String[]::new);
		String[] encodings = new String[paths.length];
		Arrays.fill(encodings, "UTF-8");
		parser.createASTs(paths, encodings, new String[0], new FileASTRequestor() {
			@Override
			public void acceptAST(String sourceFilePath, CompilationUnit ast) {
				// File equality compares path strings, so a later units.get only works with a path
				// built the same way as the ones passed in.
				units.put(new File(sourceFilePath), ast);
			}
		}, null);
		return units;
	}

	public String[] getClasspath() {
		File[] jars = new File(DravedorEnvironment.get().getContainerDir(), "WEB-INF/lib")
				.listFiles((dir, name) -> name.endsWith(".jar"));
		// A missing lib directory makes listFiles return null, which becomes an empty classpath.
		return jars == null ? new String[0] : Arrays.stream(jars).map(File::getPath).toArray(String[]::new);
	}

	public File getSourceDir() {
		return DravedorEnvironment.get().getSourceDir();
	}

	public File getSourceFile(String className) {
		return new File(getSourceDir(), className.replace('.', '/') + ".java");
	}

	/**
	 * LayerProject中包含该文字的源文件
	 */
	private List<File> getSourceFiles(String text) throws IOException {
		List<File> files = new ArrayList<>();
		for (File file : list(getSourceDir().toPath())) {
			// A plain substring test, so comments and longer identifiers containing the text also
			// select a file.
			if (read(file).contains(text)) {
				files.add(file);
			}
		}
		return files;
	}

	private static List<File> list(Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			// The walk is recursive; every path ending in .java counts, directories included.
			return paths.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
		}
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * 把修改应用到源文件
	 */
	public static void apply(File file, MultiTextEdit edit) throws Exception {
		// Edit offsets refer to the text as it was parsed, so the file must not change between
		// parse and apply.
		Document document = new Document(read(file));
		edit.apply(document);
		Files.write(file.toPath(), document.get().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 类id("<实体id>"、"<实体id>-Form-0"、"<实体id>-FormDataSource-<数据源id>")在自下而上直到当前层的各层中的类名
	 */
	public Map<String, String> getLayerClasses(String classId) {
		// "e.Id" gives one part, "e.Id-Form-0" gives three, and "e.Id-FormDataSource-ds1" gives
		// three with parts[1] "FormDataSource".
		String[] parts = classId.split("-");
		String entityId = parts[0];
		Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entity == null) {
			throw new ERPException("实体不存在：" + entityId);
		}
		String name = getSimpleName(entity.attributeValue("name"));
		String className;
		if ("Table".equals(entity.getName())) {
			className = "tables." + name;
		} else if ("Class".equals(entity.getName())) {
			className = "classes." + name;
		} else if ("Form".equals(entity.getName()) && parts.length == 3 && "FormDataSource".equals(parts[1])) {
			Element ds = (Element) entity.selectSingleNode(
					String.format("FormDataSources/FormDataSource[@id='%s']", parts[2]));
			if (ds == null) {
				throw new ERPException("数据源不存在：" + classId);
			}
			// For example, form Sales with data source Lines gives
			// forms.Sales.datasource.Form_Sales_DataSource_Lines.
			className = String.format("forms.%s.datasource.Form_%s_DataSource_%s", name, name,
					getSimpleName(ds.attributeValue("name")));
		} else if ("Form".equals(entity.getName())) {
			className = String.format("forms.%s.Form_%s", name, name);
		} else {
			throw new ERPException("实体没有可编辑的Java类：" + classId);
		}
		Map<String, String> classes = new LinkedHashMap<>();
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Layers are visited in the order getLayers returns them. Layers without a package are
		// skipped, and the loop stops after the current layer, so higher layers never appear.
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			String packageName = getJavaPackage(entityId, layer.getLayerName());
			if (packageName != null) {
				classes.put(layer.getLayerName(), packageName + "." + className);
			}
			if (layer.getLayerName().equals(currentLayer)) {
				break;
			}
		}
		return classes;
	}

	/**
	 * 层的代码包：方案层为"<实体命名空间>.layers.<app|plg|ext>"(无命名空间的实体没有)，其他层为"dravedor.erp.layers.<层>"
	 */
	private static String getJavaPackage(String entityId, String layer) {
		if ("app".equals(layer) || "plg".equals(layer) || "ext".equals(layer)) {
			// Entity id "a.b.Order" in layer "app" gives "a.b.layers.app"; an id without a dot
			// gives null, and that layer is skipped.
			return entityId.contains(".") ? entityId.substring(0, entityId.lastIndexOf('.')) + ".layers." + layer : null;
		}
		return "dravedor.erp.layers." + layer;
	}

	private static String getSimpleName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * 当前层的类文件，缺少时生成：类继承base包中的基类(Base<X>、FormBase_<X>、Form_<X>_DataSourceBase_<Y>)，基类继承最近下层的类
	 */
	public File createLayerClass(String classId) throws IOException {
		List<String> classes = new ArrayList<>(getLayerClasses(classId).values());
		// The last entry is the highest layer up to the current one that has a package; an empty
		// map makes this get throw.
		String className = classes.get(classes.size() - 1);
		File file = getSourceFile(className);
		if (file.exists()) {
			return file;
		}
		String lowerClass = null;
		// The last existing file wins, which is the nearest lower layer that has the class; the
		// target file is known not to exist here, so it cannot be chosen.
		for (String layerClass : classes) {
			if (getSourceFile(layerClass).exists()) {
				lowerClass = layerClass;
			}
		}
		int dot = className.lastIndexOf('.');
		String packageName = className.substring(0, dot);
		String simpleName = className.substring(dot + 1);
		// Form_S_DataSource_L becomes Form_S_DataSourceBase_L, Form_S becomes FormBase_S, and
		// Order becomes BaseOrder.
		String baseName = simpleName.contains("_DataSource_") ? simpleName.replace("_DataSource_", "_DataSourceBase_")
				: simpleName.startsWith("Form_") ? "FormBase_" + simpleName.substring(5) : "Base" + simpleName;
		File baseFile = getSourceFile(packageName + ".base." + baseName);
		// An existing base file is kept as is, so its extends clause is not rewritten.
		if (!baseFile.exists()) {
			write(baseFile, String.format("package %s.base;\n\npublic class %s%s {\n}\n", packageName, baseName,
					lowerClass == null ? "" : " extends " + lowerClass));
		}
		write(file, String.format("package %s;\n\nimport %s.base.%s;\n\npublic class %s extends %s {\n}\n", packageName,
				packageName, baseName, simpleName, baseName));
		return file;
	}

	private static void write(File file, String content) throws IOException {
		// Parent directories are created first, so a new package directory needs no earlier step.
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
