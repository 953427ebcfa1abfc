/*
 * Loads the model and publishes the resulting services and error flag through static fields for
 * the rest of the UI. load fills gotServices, databaseServices and softModel. softModel() later
 * reads that flag to open the error list on the UI thread, so it only has an effect after a
 * successful load.
 */
package info.dravedor.got.ui;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;

import info.dravedor.got.model.GotXmlDto;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * 加载GOT模型(需要时启动设计器服务)，持有GOT服务和数据库服务；模型有错误时为安全模式。
 */
public class LoadXmlCore {

	private static Logger log = Logger.getLogger(LoadXmlCore.class);

	public static GOTService gotServices;

	public static DatabaseService databaseServices;

	/** 安全模式：模型有错误(同GOTService.isSafeMode) */
	public static boolean softModel;

	/**
	 * 设计器服务未启动时在安装目录上启动它(并加载模型)，已启动时重新加载模型；清空未保存的修改。
	 * 失败时只记录日志，服务保持原样。可在非UI线程中调用。
	 */
	public static void load() {
		try {
			if (DesignerServer.getState() != DesignerServer.State.STARTED) {
				DesignerServer.prepareStart(ProjectConstants.getBasePath());
			} else {
				ObjectContainer.getInstance(GOTManager.class).initialize();
			}
			gotServices = ObjectContainer.getInstance(GOTService.class);
			databaseServices = new DatabaseService();
			// If loading throws before this line, the flag and both services keep their previous
			// values.
			softModel = gotServices.isSafeMode();
			log.info(softModel ? "GOT模型加载完成，模型有错误，进入安全模式" : "GOT模型加载完成");
		} catch (RuntimeException e) {
			log.error("加载GOT模型错误", e);
		} finally {
			// This runs in finally, so GotXmlDto is reinitialized whether or not loading
			// succeeded.
			GotXmlDto.getInstance().init();
		}
	}

	/**
	 * 安全模式时打开错误列表
	 */
	public static void softModel() {
		if (softModel) {
			// asyncExec lets callers off the UI thread use this method. The panel is checked for
			// null or disposal when the task runs, not when it is queued.
			Display.getDefault().asyncExec(() -> {
				if (ConfigComposite.configComposite != null && !ConfigComposite.configComposite.isDisposed()) {
					ConfigComposite.configComposite.showErrors();
				}
			});
		}
	}
}
