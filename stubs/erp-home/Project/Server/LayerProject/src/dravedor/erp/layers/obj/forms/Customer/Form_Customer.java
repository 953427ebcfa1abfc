package dravedor.erp.layers.obj.forms.Customer;

import dravedor.erp.layers.obj.forms.Customer.base.FormBase_Customer;

public class Form_Customer extends FormBase_Customer {
}
