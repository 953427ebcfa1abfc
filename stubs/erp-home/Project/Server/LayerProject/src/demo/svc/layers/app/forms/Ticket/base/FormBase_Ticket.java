package demo.svc.layers.app.forms.Ticket.base;

import demo.svc.layers.app.forms.Ticket.datasource.Form_Ticket_DataSource_Ticket;

/** 服务工单 */
public class FormBase_Ticket {
	protected Form_Ticket_DataSource_Ticket __DS_Ticket = new Form_Ticket_DataSource_Ticket();
}
