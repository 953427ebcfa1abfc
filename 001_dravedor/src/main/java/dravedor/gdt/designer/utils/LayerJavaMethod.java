/*
 * Wraps one parsed method of a LayerJavaCode. Its signature is built once from the method name
 * plus its comma-separated parameter types. Its content is the method's text, cut from the source
 * using the node's start position and length. When that text begins with an annotation or comment
 * line, formatCode removes the shared indentation from the lines that follow, so the method reads
 * flush left.
 */
package dravedor.gdt.designer.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

public class LayerJavaMethod {

	private LayerJavaCode parent;
	private String signature;
	private MethodDeclaration methodDeclaration;

	private String content;

	public LayerJavaMethod(LayerJavaCode parent, MethodDeclaration methodDeclaration, String sourceCode) {
		this.parent = parent;
		this.methodDeclaration = methodDeclaration;
		this.signature = this.initMethodSignature();
		// The node's range starts at its Javadoc or first annotation, so line one has no
		// indentation while later lines keep their original indentation.
		this.content = this.formatCode(sourceCode.substring(methodDeclaration.getStartPosition(),
				methodDeclaration.getStartPosition() + methodDeclaration.getLength()));
	}

	private String initMethodSignature() {
		List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
		// Parameter names are left out, e.g. "save(String, List<Item>)", so methods that differ
		// only in parameter names share a signature.
		String params = parameters.stream().map(p -> p.getType().toString()).collect(Collectors.joining(", "));
		return String.format("%s(%s)", methodDeclaration.getName(), params);
	}

	public LayerJavaCode getParent() {
		return parent;
	}

	public String getSignature() {
		return signature;
	}

	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}

	public String getContent() {
		return content;
	}

	private String formatCode(String originCode) {
		String[] lines = originCode.split("\r?\n");
		// Text of one line, or text whose first line is neither an annotation nor a comment, is
		// returned unchanged.
		if (lines.length <= 1 || !(lines[0].startsWith("@") || lines[0].startsWith("/*"))) {
			return originCode;
		}
		int indent = 0;
		// The indent to strip comes from the first non-blank line after line one, once tabs become
		// four spaces, e.g. "\tpublic void a()" gives 4.
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (StringUtils.isBlank(line)) {
				continue;
			}
			line = line.replace("\t", "    ");
			indent = countLeadingSpaces(line);
			break;
		}
		if (indent < 1) {
			return originCode;
		}
		StringBuilder formatString = new StringBuilder();
		formatString.append(lines[0]).append(System.lineSeparator());
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			line = line.replace("\t", "    ");
			int countLeadingSpaces = countLeadingSpaces(line);
			// Each line loses at most that indent, so a less-indented line loses only its own
			// spaces and no text; lines are rejoined with the platform separator, which is also
			// appended after the last line.
			formatString
					.append(line.substring(indent < countLeadingSpaces ? indent : countLeadingSpaces))
					.append(System.lineSeparator());
		}
		return formatString.toString();
	}

	/**
	 * 统计存在的空格数
	 * 
	 * @param text
	 * @return
	 */
	private int countLeadingSpaces(String text) {
		// Only space characters are counted; the count stops at the first non-whitespace
		// character.
		int leadingSpaces = 0;
		for (int index = 0; index < text.length(); index++) {
			if (!Character.isWhitespace(text.charAt(index))) {
				break;
			}
			if (text.charAt(index) == ' ') {
				leadingSpaces++;
			}
		}
		return leadingSpaces;
	}
}
