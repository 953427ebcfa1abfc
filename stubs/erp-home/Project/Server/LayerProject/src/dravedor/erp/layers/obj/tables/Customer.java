package dravedor.erp.layers.obj.tables;

import dravedor.erp.layers.obj.tables.base.BaseCustomer;

public class Customer extends BaseCustomer {
}
