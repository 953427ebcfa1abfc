package demo.crm.layers.app.forms.Visit;

import demo.crm.layers.app.forms.Visit.base.Form_Visit_DataSourceBase_Customer;

public class Form_Visit_DataSource_Customer extends Form_Visit_DataSourceBase_Customer {
}
