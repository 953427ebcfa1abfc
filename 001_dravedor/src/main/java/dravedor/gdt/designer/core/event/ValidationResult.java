/*
 * Carries the result of a validation as a message, with an optional error flag, sub-field and
 * error code. The one-argument constructor sets only the message and leaves the flag, sub-field
 * and code null. In that case getIsError returns null rather than false. The four-argument
 * constructor sets all four values.
 */
package dravedor.gdt.designer.core.event;

public class ValidationResult {

	public String errorMessage;
	private Boolean isError;
	private String subField;
	private String errorCode;

	public ValidationResult(String message) {
		this.errorMessage = message;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public Boolean getIsError() {
		return this.isError;
	}

	public void setIsError(Boolean isError) {
		this.isError = isError;
	}

	public String getSubField() {
		return this.subField;
	}

	public void setSubField(String subField) {
		this.subField = subField;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ValidationResult(Boolean isError, String subField, String errorCode, String errorMessage) {
		this.isError = isError;
		this.subField = subField;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}
}
