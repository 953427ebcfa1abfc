/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the kinds of ERP errors.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR
}
