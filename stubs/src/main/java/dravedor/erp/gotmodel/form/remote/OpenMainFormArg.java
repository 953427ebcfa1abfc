/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the argument of the event that opens a record's main form (mainForm_).
 */
package dravedor.erp.gotmodel.form.remote;

public class OpenMainFormArg {
}
