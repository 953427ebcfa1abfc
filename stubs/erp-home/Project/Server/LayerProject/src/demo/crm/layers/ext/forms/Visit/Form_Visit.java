package demo.crm.layers.ext.forms.Visit;

import demo.crm.layers.ext.forms.Visit.base.FormBase_Visit;

public class Form_Visit extends FormBase_Visit {
}
