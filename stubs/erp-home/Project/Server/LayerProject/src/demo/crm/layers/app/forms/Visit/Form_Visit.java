package demo.crm.layers.app.forms.Visit;

import demo.crm.layers.app.forms.Visit.base.FormBase_Visit;

public class Form_Visit extends FormBase_Visit {
}
