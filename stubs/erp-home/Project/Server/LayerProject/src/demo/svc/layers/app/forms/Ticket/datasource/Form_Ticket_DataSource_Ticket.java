package demo.svc.layers.app.forms.Ticket.datasource;

import demo.svc.layers.app.forms.Ticket.datasource.base.Form_Ticket_DataSourceBase_Ticket;

public class Form_Ticket_DataSource_Ticket extends Form_Ticket_DataSourceBase_Ticket {
}
