/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the result a field's modified event (modifiedField_) hands back to the client.
 */
package dravedor.erp.gotmodel.form.remote;

public class CommandResult {
}
