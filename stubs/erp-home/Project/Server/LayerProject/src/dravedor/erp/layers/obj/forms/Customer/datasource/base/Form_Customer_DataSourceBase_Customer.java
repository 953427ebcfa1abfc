package dravedor.erp.layers.obj.forms.Customer.datasource.base;

import dravedor.erp.layers.obj.tables.Customer;

public class Form_Customer_DataSourceBase_Customer {
	protected Customer record = new Customer();
}
