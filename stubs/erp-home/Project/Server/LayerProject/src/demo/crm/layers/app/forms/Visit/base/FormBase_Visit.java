package demo.crm.layers.app.forms.Visit.base;

import demo.crm.layers.app.forms.Visit.datasource.Form_Visit_DataSource_Visit;
import demo.crm.layers.app.forms.Visit.datasource.Form_Visit_DataSource_Customer;

/** 客户拜访 */
public class FormBase_Visit {
	protected Form_Visit_DataSource_Visit __DS_Visit = new Form_Visit_DataSource_Visit();
	protected Form_Visit_DataSource_Customer __DS_Customer = new Form_Visit_DataSource_Customer();
}
