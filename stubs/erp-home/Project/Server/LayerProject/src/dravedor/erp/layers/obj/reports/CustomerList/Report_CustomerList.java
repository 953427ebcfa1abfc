package dravedor.erp.layers.obj.reports.CustomerList;

import dravedor.erp.gotmodel.report.DravedorReport;import dravedor.erp.gotmodel.form.remote.CommandArg;

public class Report_CustomerList extends DravedorReport {

	@Override
	public void fetch(CommandArg arg) {

	}


}