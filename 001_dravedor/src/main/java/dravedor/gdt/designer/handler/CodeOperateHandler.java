/*
 * Reads and edits the Java source of one layered class through the shared JDT service. A class id
 * maps to an ordered set of per-layer class names, and the last one is the current layer's class.
 * Methods are listed per layer from parsed source, and overridable methods are gathered by walking
 * resolved superclasses. New methods are inserted as text edits together with any imports they
 * need, with simple type names looked up in the classpath jars. Editing opens the file in a
 * workbench editor and selects the method name; deleting removes the method text with its
 * indentation and one blank line.
 */
package dravedor.gdt.designer.handler;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.service.rename.MethodUtil;
import dravedor.gdt.osgi.JDTService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * 层的Java类(LayerProject)中节点类方法的查询、覆盖、编辑和删除。
 * 类id见JDTService.getLayerClasses；方法的参数类型(parameterTypes)是以","连接的类型名。
 */
public class CodeOperateHandler {

	/** 表单项的事件方法前缀(覆盖时加上节点名称)，参数见MethodUtil */
	private static final String[] FORM_ITEM_METHODS = { "buttonOK_", "modifiedEditor_", "openLookup_", "lookup_",
			"mainForm_", "dataTip_", "clipboardOK_", "pluginRadioItemSelect_", "pluginTreeNodeChange_",
			"pluginTreeNodeAdd_", "pluginTreeNodeDelete_", "tabPageChanged_", "lookupSelect_" };

	/**
	 * 自下而上直到当前层，各层类中实现的方法：layer、methodName、parameterTypes、modifier、content
	 */
	public static List<Map<String, String>> getMethodsImplemented(String classId) throws Exception {
		JDTService server = JDTHandler.getServer();
		List<Map<String, String>> methods = new ArrayList<>();
		// Layers are visited in the map's order, and each layer's methods in declaration order; a
		// layer whose source file does not exist yet is skipped.
		for (Map.Entry<String, String> layerClass : server.getLayerClasses(classId).entrySet()) {
			File file = server.getSourceFile(layerClass.getValue());
			if (!file.exists()) {
				continue;
			}
			String source = JDTService.read(file);
			for (MethodDeclaration method : getType(file).getMethods()) {
				if (method.isConstructor()) {
					continue;
				}
				Map<String, String> map = new HashMap<>();
				map.put("layer", layerClass.getKey());
				map.put("methodName", method.getName().getIdentifier());
				// Comma-joined qualified names, e.g. foo(String s, int[] a) gives
				// "java.lang.String,int[]"; findMethod compares against the same form.
				map.put("parameterTypes", getParameterTypes(method.resolveBinding()));
				// Renders the modifier flags as keywords, e.g. "public static".
				map.put("modifier", java.lang.reflect.Modifier.toString(method.getModifiers()));
				// Exact source slice of the declaration; a method's JDT range starts at its
				// javadoc, so the doc comment is included.
				map.put("content", source.substring(method.getStartPosition(), method.getStartPosition() + method.getLength()));
				methods.add(map);
			}
		}
		return methods;
	}

	/**
	 * 当前层的类可覆盖的方法：父类(下层的类及框架类，不含Object)中当前层未实现的public、protected实例方法，
	 * 加上表单类的表单项事件方法、数据源类的数据源字段事件方法
	 */
	public static List<Map<String, String>> getMethodsCanbeOverride(String classId) throws Exception {
		JDTService server = JDTHandler.getServer();
		List<String> classes = new ArrayList<>(server.getLayerClasses(classId).values());
		// nearest ends as the last class in layer order whose source exists, that is, the highest
		// layer that already has code.
		String nearest = null;
		for (String className : classes) {
			if (server.getSourceFile(className).exists()) {
				nearest = className;
			}
		}
		// 当前层还没有类时，新类将继承最近下层的类
		ITypeBinding type = nearest == null ? null : getType(server.getSourceFile(nearest)).resolveBinding();
		Set<String> implemented = new HashSet<>();
		// Only when that class is the current layer's own class are its declared methods treated
		// as implemented and the walk started at its superclass; otherwise the nearest lower
		// class's own methods are offered too, because a new current class would extend it.
		if (nearest != null && nearest.equals(classes.get(classes.size() - 1))) {
			for (IMethodBinding method : type.getDeclaredMethods()) {
				implemented.add(getKey(method));
			}
			type = type.getSuperclass();
		}
		List<Map<String, String>> methods = new ArrayList<>();
		// The walk goes upward until Object or a missing superclass. implemented.add also filters
		// duplicates, so a method redeclared lower down appears once, from the nearest class; keys
		// look like "save(java.lang.String)".
		for (; type != null && !"java.lang.Object".equals(type.getErasure().getQualifiedName()); type = type.getSuperclass()) {
			for (IMethodBinding method : type.getDeclaredMethods()) {
				int modifiers = method.getModifiers();
				if (!method.isConstructor() && (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
						&& !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& implemented.add(getKey(method))) {
					methods.add(toMap(method.getName(), getParameterTypes(method)));
				}
			}
		}
		// Event methods are added without checking whether they already exist; a form class is
		// recognised by "-Form-" in the id and a data source class by "-FormDataSource-".
		if (classId.contains("-Form-")) {
			for (String method : FORM_ITEM_METHODS) {
				// MethodUtil supplies the parameters as JDT signatures, which toTypeNames turns
				// into type names.
				methods.add(toMap(method, toTypeNames(MethodUtil.getMethodParams(method))));
			}
		} else if (classId.contains("-FormDataSource-")) {
			for (Map.Entry<String, String[]> method : MethodUtil.getFormDataSourceFileMethods().entrySet()) {
				methods.add(toMap(method.getKey(), toTypeNames(method.getValue())));
			}
		}
		return methods;
	}

	/**
	 * 在当前层的类(缺少时生成)中添加方法：节点的事件方法名为methodName+nodeName；nodeName为空且父类有该方法时覆盖它并调用父类方法。
	 * 同名、同参数个数的方法已存在时返回false
	 */
	public static boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes,
			String javadoc) throws Exception {
		JDTService server = JDTHandler.getServer();
		// Yields the current layer's file, creating the class when it is missing.
		File file = server.createLayerClass(classId);
		CompilationUnit unit = server.parse(Arrays.asList(file)).get(file);
		TypeDeclaration type = (TypeDeclaration) unit.types().get(0);
		String name = nodeName == null ? methodName : methodName + nodeName;
		String types = parameterTypes == null ? "" : parameterTypes;
		IMethodBinding superMethod = null;
		// Runs only when nodeName is null; walks upward and stops after the first class that
		// declares methodName with exactly these parameter types, keeping the last such method in
		// that class.
		for (ITypeBinding t = type.resolveBinding().getSuperclass(); nodeName == null && t != null && superMethod == null; t = t.getSuperclass()) {
			for (IMethodBinding method : t.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && getParameterTypes(method).equals(types)) {
					superMethod = method;
				}
			}
		}
		// The count comes from the super method, or from the comma list: "" gives 0 and "a.B,int"
		// gives 2.
		int count = superMethod != null ? superMethod.getParameterTypes().length : types.isEmpty() ? 0 : types.split(",").length;
		for (MethodDeclaration method : type.getMethods()) {
			// The duplicate check compares only the name and the parameter count, not the
			// parameter types.
			if (method.getName().getIdentifier().equals(name) && method.parameters().size() == count) {
				return false;
			}
		}

		Set<String> imports = new LinkedHashSet<>();
		// The leading newline separates the new method from existing members; an empty class body
		// gets none.
		StringBuilder code = new StringBuilder(type.bodyDeclarations().isEmpty() ? "" : "\n");
		if (StringUtils.isNotBlank(javadoc)) {
			code.append("\t/**\n\t * ").append(javadoc).append("\n\t */\n");
		}
		List<String> parameters = new ArrayList<>();
		if (superMethod != null) {
			String[] names = superMethod.getParameterNames();
			for (int i = 0; i < names.length; i++) {
				parameters.add(getTypeName(superMethod.getParameterTypes()[i], unit, imports) + " " + names[i]);
			}
			String returnType = getTypeName(superMethod.getReturnType(), unit, imports);
			// The override is public when the super method is public and protected otherwise.
			code.append("\t@Override\n\t").append(Modifier.isPublic(superMethod.getModifiers()) ? "public " : "protected ")
					.append(returnType).append(' ').append(name).append('(').append(String.join(", ", parameters)).append(')');
			List<String> exceptions = new ArrayList<>();
			for (ITypeBinding exception : superMethod.getExceptionTypes()) {
				exceptions.add(getTypeName(exception, unit, imports));
			}
			// The body calls the super method with the same argument names, returning its result
			// unless the return type is void.
			code.append(exceptions.isEmpty() ? "" : " throws " + String.join(", ", exceptions)).append(" {\n\t\t")
					.append("void".equals(returnType) ? "" : "return ").append("super.").append(name).append('(')
					.append(String.join(", ", names)).append(");\n\t}\n");
		} else {
			// Without a super method a public void stub is written, with parameters arg0, arg1 and
			// so on taken from the comma list.
			for (int i = 0; i < count; i++) {
				parameters.add(getTypeName(types.split(",")[i], unit, imports) + " arg" + i);
			}
			code.append("\tpublic void ").append(name).append('(').append(String.join(", ", parameters)).append(") {\n\t}\n");
		}

		MultiTextEdit edit = new MultiTextEdit();
		// Inserts just before the type's closing brace, the last character of its range.
		edit.addChild(new InsertEdit(type.getStartPosition() + type.getLength() - 1, code.toString()));
		if (!imports.isEmpty()) {
			String text = imports.stream().map(i -> "\nimport " + i + ";").collect(Collectors.joining());
			// With no imports yet, the new ones go after the package declaration with a blank line
			// between; otherwise after the last import. Both inserts sit in one MultiTextEdit and
			// use offsets from the unchanged source.
			if (unit.imports().isEmpty()) {
				edit.addChild(new InsertEdit(unit.getPackage().getStartPosition() + unit.getPackage().getLength(), "\n" + text));
			} else {
				ImportDeclaration last = (ImportDeclaration) unit.imports().get(unit.imports().size() - 1);
				edit.addChild(new InsertEdit(last.getStartPosition() + last.getLength(), text));
			}
		}
		JDTService.apply(file, edit);
		return true;
	}

	/**
	 * 在编辑器中打开当前层的类并选中该方法
	 */
	public static void editMethod(String classId, String methodName, String parameterTypes) throws Exception {
		File file = getCurrentLayerFile(classId);
		MethodDeclaration method = findMethod(file, methodName, parameterTypes);
		if (method == null) {
			// A null parameterTypes matches the first method with that name.
			throw new ERPException(String.format("%s中没有方法%s(%s)", file.getName(), methodName, parameterTypes));
		}
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Opened through the local file-system store, so the file need not belong to a workspace
		// project.
		IEditorPart editor = IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(file.toURI()));
		if (editor instanceof ITextEditor) {
			((ITextEditor) editor).selectAndReveal(method.getName().getStartPosition(), method.getName().getLength());
		}
	}

	/**
	 * 从当前层的类中删除该方法(连同其注释和所在行)，没有该方法时返回false
	 */
	public static boolean deleteMethod(String classId, String methodName, String parameterTypes) throws Exception {
		File file = getCurrentLayerFile(classId);
		MethodDeclaration method = file.exists() ? findMethod(file, methodName, parameterTypes) : null;
		if (method == null) {
			return false;
		}
		String source = JDTService.read(file);
		int start = method.getStartPosition();
		int end = start + method.getLength();
		// Extends start back over the indentation on the method's first line, and end over the
		// line break that follows it.
		while (start > 0 && (source.charAt(start - 1) == '\t' || source.charAt(start - 1) == ' ')) {
			start--;
		}
		if (end < source.length() && source.charAt(end) == '\n') {
			end++;
		}
		// 连同方法前(或后)的一个空行
		if (start > 1 && source.charAt(start - 1) == '\n' && source.charAt(start - 2) == '\n') {
			// Example: in "a;\n\n\tvoid m() {}\n}" start backs up over the tab and then one of the
			// two newlines, end takes the newline after m, and the remaining text is "a;\n}".
			start--;
		} else if (end < source.length() && source.charAt(end) == '\n') {
			end++;
		}
		MultiTextEdit edit = new MultiTextEdit();
		edit.addChild(new DeleteEdit(start, end - start));
		JDTService.apply(file, edit);
		return true;
	}

	/**
	 * The last entry of the layer class map is the current layer's class; its file may not exist
	 * yet.
	 */
	private static File getCurrentLayerFile(String classId) {
		List<String> classes = new ArrayList<>(JDTHandler.getServer().getLayerClasses(classId).values());
		return JDTHandler.getServer().getSourceFile(classes.get(classes.size() - 1));
	}

	private static TypeDeclaration getType(File file) {
		// Parses the file and takes its first top-level type.
		return (TypeDeclaration) JDTHandler.getServer().parse(Arrays.asList(file)).get(file).types().get(0);
	}

	private static MethodDeclaration findMethod(File file, String methodName, String parameterTypes) {
		// Returns the first method with that name; a null parameterTypes matches any overload.
		for (MethodDeclaration method : getType(file).getMethods()) {
			if (method.getName().getIdentifier().equals(methodName)
					&& (parameterTypes == null || getParameterTypes(method.resolveBinding()).equals(parameterTypes))) {
				return method;
			}
		}
		return null;
	}

	private static String getParameterTypes(IMethodBinding method) {
		return Arrays.stream(method.getParameterTypes()).map(ITypeBinding::getQualifiedName).collect(Collectors.joining(","));
	}

	/**
	 * A key such as "save(java.lang.String,int)" identifies a method across the hierarchy whatever
	 * its return type.
	 */
	private static String getKey(IMethodBinding method) {
		return method.getName() + "(" + getParameterTypes(method) + ")";
	}

	private static Map<String, String> toMap(String methodName, String parameterTypes) {
		Map<String, String> map = new HashMap<>();
		map.put("methodName", methodName);
		map.put("parameterTypes", parameterTypes);
		return map;
	}

	/**
	 * JDT签名("QCommandArg;"、"Ljava.lang.String;")转为类型名("CommandArg"、"java.lang.String")
	 */
	private static String toTypeNames(String[] signatures) {
		return Arrays.stream(signatures).map(Signature::toString).collect(Collectors.joining(","));
	}

	private static String getTypeName(ITypeBinding type, CompilationUnit unit, Set<String> imports) {
		// Arrays recurse on the element type and append one "[]" per dimension, e.g. String[][]
		// becomes "String[][]".
		if (type.isArray()) {
			return getTypeName(type.getElementType(), unit, imports) + StringUtils.repeat("[]", type.getDimensions());
		}
		// These have no class to import, so their plain name is used.
		if (type.isPrimitive() || type.isTypeVariable() || type.isWildcardType() || type.isCapture()) {
			return type.getName();
		}
		// Generic types take the erasure's name, then each type argument resolved the same way,
		// e.g. Map<String, List<Foo>>.
		String name = getTypeName(type.getErasure().getQualifiedName(), unit, imports);
		if (type.isParameterizedType()) {
			name += Arrays.stream(type.getTypeArguments()).map(t -> getTypeName(t, unit, imports))
					.collect(Collectors.joining(", ", "<", ">"));
		}
		return name;
	}

	/**
	 * 代码中使用的类型名：需要时加入导入；只有简单名称的类型在类路径的jar中查找
	 */
	private static String getTypeName(String typeName, CompilationUnit unit, Set<String> imports) {
		String simpleName = Signature.getSimpleName(typeName);
		// Simple names, such as "CommandArg" from toTypeNames, are looked up in the classpath
		// jars; qualified names are used as given.
		String qualifiedName = typeName.contains(".") ? typeName : findClass(simpleName);
		String packageName = unit.getPackage().getName().getFullyQualifiedName();
		// No import is needed when the class was not found, lies in java.lang or in the unit's own
		// package, or is already queued in imports.
		if (qualifiedName == null || qualifiedName.equals("java.lang." + simpleName)
				|| qualifiedName.equals(packageName + "." + simpleName) || imports.contains(qualifiedName)) {
			return simpleName;
		}
		// An existing import of the same class allows the simple name; an import of another class
		// with the same simple name forces the qualified name so the two do not clash.
		for (Object object : unit.imports()) {
			String imported = ((ImportDeclaration) object).getName().getFullyQualifiedName();
			if (imported.equals(qualifiedName)) {
				return simpleName;
			} else if (imported.endsWith("." + simpleName)) {
				return qualifiedName;
			}
		}
		// Otherwise the class is queued for import and the simple name is used; the queued set is
		// checked above, so each class is added once.
		imports.add(qualifiedName);
		return simpleName;
	}

	private static String findClass(String simpleName) {
		for (String jar : JDTHandler.getServer().getClasspath()) {
			try (ZipFile zip = new ZipFile(jar)) {
				// The first entry ending in "/Simple.class", across jars in classpath order, wins;
				// "a/b/Foo.class" becomes "a.b.Foo" by dropping the six characters of ".class".
				for (ZipEntry entry : Collections.list(zip.entries())) {
					if (entry.getName().endsWith("/" + simpleName + ".class")) {
						return entry.getName().substring(0, entry.getName().length() - 6).replace('/', '.');
					}
				}
			} catch (Exception e) {
				// A jar that cannot be read ends the whole search with ERPException.
				throw new ERPException("读取类路径失败：" + jar, e);
			}
		}
		return null;
	}
}
