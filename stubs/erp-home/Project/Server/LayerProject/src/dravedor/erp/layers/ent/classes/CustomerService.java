package dravedor.erp.layers.ent.classes;

import dravedor.erp.layers.ent.classes.base.BaseCustomerService;

public class CustomerService extends BaseCustomerService {
}
