package dravedor.erp.layers.sys.classes.base;

/** 系统工具 */
public class BaseSysUtil {
}
