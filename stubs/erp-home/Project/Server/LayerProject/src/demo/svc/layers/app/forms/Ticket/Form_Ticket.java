package demo.svc.layers.app.forms.Ticket;

import demo.svc.layers.app.forms.Ticket.base.FormBase_Ticket;

public class Form_Ticket extends FormBase_Ticket {
}
