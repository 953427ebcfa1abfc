package dravedor.erp.layers.obj.forms.Customer.base;

import dravedor.erp.layers.obj.forms.Customer.datasource.Form_Customer_DataSource_Customer;

/** 客户 */
public class FormBase_Customer {
	protected Form_Customer_DataSource_Customer __DS_Customer = new Form_Customer_DataSource_Customer();
}
