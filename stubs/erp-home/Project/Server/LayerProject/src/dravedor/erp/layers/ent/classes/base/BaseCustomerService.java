package dravedor.erp.layers.ent.classes.base;

/** 客户服务 */
public class BaseCustomerService {
}
