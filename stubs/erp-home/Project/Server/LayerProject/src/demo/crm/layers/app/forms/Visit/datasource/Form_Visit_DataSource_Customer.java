package demo.crm.layers.app.forms.Visit.datasource;

import demo.crm.layers.app.forms.Visit.datasource.base.Form_Visit_DataSourceBase_Customer;

public class Form_Visit_DataSource_Customer extends Form_Visit_DataSourceBase_Customer {
}
