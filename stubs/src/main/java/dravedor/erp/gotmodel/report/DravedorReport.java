/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the base of the reports' Java classes
 * (Report_<name>, written by the designer), whose fetch gathers the report's data.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public abstract class DravedorReport {

	public abstract void fetch(CommandArg arg);
}
