package demo.crm.layers.app.forms.Visit.datasource.base;

import dravedor.erp.layers.ent.tables.Customer;

public class Form_Visit_DataSourceBase_Customer {
	protected Customer record = new Customer();
}
