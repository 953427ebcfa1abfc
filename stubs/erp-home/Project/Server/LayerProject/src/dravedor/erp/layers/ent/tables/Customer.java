package dravedor.erp.layers.ent.tables;

import dravedor.erp.layers.ent.tables.base.BaseCustomer;

public class Customer extends BaseCustomer {
}
