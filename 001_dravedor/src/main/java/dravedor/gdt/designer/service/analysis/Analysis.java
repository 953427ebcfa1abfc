package dravedor.gdt.designer.service.analysis;

import dravedor.gdt.designer.service.ProgressMonitor;

/**
 * 结构分析接口。
 * 
 */
public interface Analysis {

    /**
     * 结构分析。
     * 
     * @param monitor 进度监视器
     */
    void analysis(ProgressMonitor monitor);

}
