package demo.crm.layers.plg.tables;

import demo.crm.layers.plg.tables.base.BaseVisit;

public class Visit extends BaseVisit {
}
