package demo.crm.layers.app.forms.Visit;

import demo.crm.layers.app.forms.Visit.base.Form_Visit_DataSourceBase_Visit;

public class Form_Visit_DataSource_Visit extends Form_Visit_DataSourceBase_Visit {
}
