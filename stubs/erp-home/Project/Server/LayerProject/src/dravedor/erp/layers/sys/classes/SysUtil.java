package dravedor.erp.layers.sys.classes;

import dravedor.erp.layers.sys.classes.base.BaseSysUtil;

public class SysUtil extends BaseSysUtil {
}
