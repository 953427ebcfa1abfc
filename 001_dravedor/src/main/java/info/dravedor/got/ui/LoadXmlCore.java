// SKELETON
package info.dravedor.got.ui;

import dravedor.designer.services.GOTService;

import dravedor.designer.services.DatabaseService;

/**
 * 加载GOT模型(需要时启动设计器服务)，持有GOT服务和数据库服务。
 */
public class LoadXmlCore {

	public static GOTService gotServices;

	public static DatabaseService databaseServices;

	public static boolean softModel;

	public static void load() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void softModel() {
		throw new UnsupportedOperationException("skeleton");
	}
}
