package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.ProgressMonitor;

import org.dom4j.Element;

/**
 * 动态修正接口
 */
public interface Modify {
	
	/**
	 * 进行修正
	 * @param modifyScheme 修正方案
	 * @param monitor 进度监视器
	 */
	public void modify(Element modifyScheme,ProgressMonitor monitor);

}
