package demo.crm.layers.ext.forms.Visit.base;

/** 客户拜访（扩展） */
public class FormBase_Visit extends demo.crm.layers.app.forms.Visit.Form_Visit {
}
