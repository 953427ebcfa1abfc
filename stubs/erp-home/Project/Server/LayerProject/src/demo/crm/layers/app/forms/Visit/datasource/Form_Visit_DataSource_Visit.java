package demo.crm.layers.app.forms.Visit.datasource;

import demo.crm.layers.app.forms.Visit.datasource.base.Form_Visit_DataSourceBase_Visit;

public class Form_Visit_DataSource_Visit extends Form_Visit_DataSourceBase_Visit {
}
