package dravedor.erp.layers.obj.forms.Customer.datasource;

import dravedor.erp.layers.obj.forms.Customer.datasource.base.Form_Customer_DataSourceBase_Customer;

public class Form_Customer_DataSource_Customer extends Form_Customer_DataSourceBase_Customer {
}
