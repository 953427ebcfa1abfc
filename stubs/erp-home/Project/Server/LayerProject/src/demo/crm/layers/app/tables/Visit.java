package demo.crm.layers.app.tables;

import demo.crm.layers.app.tables.base.BaseVisit;

public class Visit extends BaseVisit {
}
