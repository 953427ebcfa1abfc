/*
 * An unchecked exception carrying a message, so callers need not declare it.
 */
package dravedor.gdt.designer.core.got.node;

public class NodeNameInvalidException extends RuntimeException {

	public NodeNameInvalidException(String msg) {
		super(msg);
	}
}
