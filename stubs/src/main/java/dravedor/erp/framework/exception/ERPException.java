/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the framework's unchecked error.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(Throwable cause) {
		super(cause);
	}
}
