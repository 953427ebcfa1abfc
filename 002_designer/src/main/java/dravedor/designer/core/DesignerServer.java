/*
 * Starts the designer once per process. prepareStart registers the environment and the designer's
 * services in ObjectContainer, then loads metadata through GOTManager. It records the started
 * state so later calls return at once.
 */
package dravedor.designer.core;

import java.io.File;

import org.apache.log4j.Logger;

import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 设计器服务：在安装目录上启动ERP框架
 */
public class DesignerServer {

	private static Logger log = Logger.getLogger(DesignerServer.class);

	public static enum State {
		STOPPED, STARTED
	}

	/**
	 * Static, so every caller shares one start state.
	 */
	private static State state = State.STOPPED;

	/** 数据库中这些正则匹配的表不属于模型，不算作多余的表 */
	public static String[] db_ignoreRegexs = new String[0];


	/**
	 * 以basePath/Project/Server/DravedorERP为容器目录注册环境，注册ERP框架对象和设计器服务，加载元数据；已启动时不再重复
	 */
	public static synchronized void prepareStart(File basePath) {
		// Runs under the class lock, so two concurrent callers cannot both run the start sequence.
		if (state == State.STARTED) {
			return;
		}
		// A basePath B gives the container directory B/Project/Server/DravedorERP.
		File containerDir = new File(basePath, "Project/Server/DravedorERP");
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment(containerDir));
		FrameworkManager.registerObjects();
		ObjectContainer.registerInstance(LayerLevelManager.class, new LayerLevelManager());
		ObjectContainer.registerInstance(LayerService.class, new LayerService());
		ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManager());
		ObjectContainer.registerInstance(GOTEntityManager.class, new GOTEntityManager());
		ObjectContainer.registerInstance(EntityManager.class, new EntityManagerImpl());
		ObjectContainer.registerInstance(GOTService.class, new GOTService());
		// GOTManager is registered before initialize, so code that looks it up through
		// ObjectContainer during loading gets this instance.
		GOTManager gotManager = new GOTManagerImpl();
		ObjectContainer.registerInstance(GOTManager.class, gotManager);
		gotManager.initialize();
		// Set only after initialize returns. If any step throws, state stays STOPPED and the next
		// call repeats the whole sequence.
		state = State.STARTED;
		log.info("设计器服务已启动：" + containerDir.getAbsolutePath());
	}

	public static State getState() {
		return state;
	}
}
