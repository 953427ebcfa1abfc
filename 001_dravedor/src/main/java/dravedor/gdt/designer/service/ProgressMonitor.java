package dravedor.gdt.designer.service;

import org.dom4j.Element;

/**
 * GDT 初始化进度监视器。
 */
public interface ProgressMonitor {

    /**
     * 开始进度。
     * 
     * @param totalWork
     */
    void beginTask(int totalWork);

    /**
     * 报告进度。
     * 
     * @param work
     */
    void worked(int work, String taskInfo);

    /**
     * 报告结果。此方法可多次调用，为避免内存消耗较大，每次调用切忌不能传递重复数据。
     * 
     * @param result
     */
    void reportResult(Element result);

    /**
     * 结束进度。
     * 
     */
    void done(Throwable e);

    /**
     * 设置任务名称。
     * 
     * @param taskName
     */
    void setTaskName(String taskName);

}
