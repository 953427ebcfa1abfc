package demo.crm.layers.app.forms.Visit.datasource.base;

import demo.crm.layers.app.tables.Visit;

public class Form_Visit_DataSourceBase_Visit {
	protected Visit record = new Visit();
}
