package demo.crm.sms.layers.plg.tables;

import demo.crm.sms.layers.plg.tables.base.BaseSmsLog;

public class SmsLog extends BaseSmsLog {
}
