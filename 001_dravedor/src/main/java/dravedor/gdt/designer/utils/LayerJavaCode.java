/*
 * Holds one layer's Java source for a table, form, data source or class, together with its layer
 * name, deployment mode, package and simple name. setContent parses the text with the Eclipse JDT
 * parser and rebuilds the method list, one LayerJavaMethod for each method of the first declared
 * type. For non-blank content it also overwrites javaPackagePath with the parsed package name.
 * containMethod then searches that list by signature.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.LayerDeploymentMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class LayerJavaCode {
	private String layerName;
	private LayerDeploymentMode deploymentMode;

	public static enum JavaType {
		Table, Form, DataSource, Class
	}

	private JavaType javaType;
	private String content;

	private String javaPackagePath;
	private String simpleName;

	private List<LayerJavaMethod> layerJavaMethods = new ArrayList<LayerJavaMethod>();

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public List<LayerJavaMethod> getLayerJavaMethods() {
		return layerJavaMethods;
	}

	public JavaType getJavaType() {
		return javaType;
	}

	public void setJavaType(JavaType javaType) {
		this.javaType = javaType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		// The list is replaced rather than cleared, so a list taken earlier from
		// getLayerJavaMethods keeps the old methods.
		this.layerJavaMethods = new ArrayList<LayerJavaMethod>();
		MethodDeclaration[] methodDeclarations = compilationCode(content);
		for (MethodDeclaration methodDeclaration : methodDeclarations) {
			LayerJavaMethod layerJavaMethod = new LayerJavaMethod(this, methodDeclaration, content);
			this.layerJavaMethods.add(layerJavaMethod);
		}
	}

	public String getJavaPackagePath() {
		return javaPackagePath;
	}

	public void setJavaPackagePath(String javaPackagePath) {
		this.javaPackagePath = javaPackagePath;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	/**
	 * 判断代码是否含有某方法
	 * 
	 * @param signature
	 * @return
	 */
	public boolean containMethod(String signature) {
		return layerJavaMethods.stream().filter(m -> m.getSignature().equals(signature)).findAny().isPresent();
	}

	/**
	 * 编译文件
	 */
	private MethodDeclaration[] compilationCode(String codeText) {
		// Blank or null content yields no methods and leaves javaPackagePath unchanged.
		if (StringUtils.isBlank(codeText)) {
			return new MethodDeclaration[0];
		}
		// JLS4 is the JDT level for Java 7 syntax.
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(codeText.toCharArray());
		parser.setResolveBindings(true);
		CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
		// The content must declare a package; without one getPackage() returns null and this line
		// throws.
		javaPackagePath = compilationUnit.getPackage().getName().getFullyQualifiedName();
		// Only the first top-level type is read, and it must be a class or interface: an enum
		// fails the cast, and source with no type fails the get(0).
		TypeDeclaration typeDeclaration = (TypeDeclaration) compilationUnit.types().get(0);
		return typeDeclaration.getMethods();
	}

}
