/*
 * Connects the designer's GOT model and the development database to the merge engine from
 * MergeDatabaseFactory. castGotModelToDictionary turns enum, data type and table entities into an
 * in-memory data dictionary of XML documents, optionally limited to module ids. The validate,
 * compare and modify methods hand such dictionaries to the engine and gather what it reports
 * through anonymous ProgressMonitor callbacks into the collections they return. The validate and
 * modify methods open a connection via getDatabase and close it in a finally block.
 * compareGotDatabase opens none, and its Set of table ids has the same type that modifyDatabase
 * takes.
 */
package dravedor.gdt.designer.utils;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class MergeDatabaseUtil {

	private static Logger log = Logger.getLogger(MergeDatabaseUtil.class);

	/**
	 * Includes every entity of the three types without any module filtering.
	 */
	public static Datadictionary castGotModelToDictionary(GOTModel gotModel) {
		MemoryDatadictionary memoryDatadictionary = new MemoryDatadictionary();
		memoryDatadictionary.addEnumDocuments(gotModel.getEntitys(EntityType.Enum).values().stream()
				.map(e -> e.asXML())
				.toArray(i -> new String[i]));
		memoryDatadictionary.addDataTypeDocuments(gotModel.getEntitys(EntityType.DataType).values().stream()
				.map(e -> e.asXML())
				.toArray(i -> new String[i]));
		memoryDatadictionary.addTableDocuments(gotModel.getEntitys(EntityType.Table).values().stream()
				.map(e -> e.asXML())
				.toArray(i -> new String[i]));
		return memoryDatadictionary;
	}

	public static Datadictionary castGotModelToDictionary(GOTModel gotModel, List<String> scopeIds) {
		MemoryDatadictionary memoryDatadictionary = new MemoryDatadictionary();
		// The module id is the entity id up to its last dot: "a.b.Order" gives "a.b", which is
		// kept only if scopeIds contains "a.b". Ids without a dot are always kept. The same filter
		// is repeated for data types and tables.
		memoryDatadictionary.addEnumDocuments(gotModel.getEntitys(EntityType.Enum).values().stream().filter(e -> {
			// 获取其所属模块id
			String id = e.getId();
			if (id.contains(".")) {
				id = id.substring(0, id.lastIndexOf("."));
				return scopeIds.contains(id);
			} else
				return true;
		}).map(e -> e.asXML())
				.toArray(i -> new String[i]));
		memoryDatadictionary.addDataTypeDocuments(gotModel.getEntitys(EntityType.DataType).values().stream()
				.filter(e -> {
					// 获取其所属模块id
					String id = e.getId();
					if (id.contains(".")) {
						id = id.substring(0, id.lastIndexOf("."));
						return scopeIds.contains(id);
					} else
						return true;
				}).map(e -> e.asXML())
				.toArray(i -> new String[i]));
		memoryDatadictionary.addTableDocuments(gotModel.getEntitys(EntityType.Table).values().stream().filter(e -> {
			// 获取其所属模块id
			String id = e.getId();
			if (id.contains(".")) {
				id = id.substring(0, id.lastIndexOf("."));
				return scopeIds.contains(id);
			} else {
				return true;
			}
		}).map(e -> e.asXML())
				.toArray(i -> new String[i]));
		return memoryDatadictionary;
	}

	/**
	 * Opens a connection to the development data area configured in the container's WEB-INF/config
	 * files.
	 */
	private static Database getDatabase() {
		DravedorEnvironment dravedorEnvironment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File containerDir = dravedorEnvironment.getContainerDir();
		Document dataAreaDoc = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml"));
		// The value found here names the second file. For example, "dev" leads to
		// /WEB-INF/config/dataArea/dataArea.dev.xml.
		String devDataArea = dataAreaDoc.getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();
		Document dataAreaConfigurationDoc = FileUtils.readFileToDocument(
				new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea)));
		Element dataAreaConfigurationElement = dataAreaConfigurationDoc.getRootElement();
		Element sessionFactoryElement = (Element) dataAreaConfigurationElement
				.selectSingleNode("./hibernate-configuration/session-factory");
		// The JDBC url, username and password are read from the Hibernate session-factory
		// properties. dom4j selectSingleNode returns null for an absent node, and the getText call
		// then throws NullPointerException.
		String jdbcUrl = sessionFactoryElement
				.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement
				.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement
				.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();
		Database database = DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword,
				DesignerServer.db_ignoreRegexs);
		return database;
	}

	public static List<Map<String, Object>> validateGotDatabase(Datadictionary datadictionary, List<String> scopeIds) {
		Database database = getDatabase();
		// Each reported difference becomes a map with the keys tableId, tableName and description.
		List<Map<String, Object>> difTableNames = new ArrayList<Map<String, Object>>();
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void onWorked(String tableId, String tableName, String description) {
				// With no table id, the module is taken from the table name: the text before the
				// first "$" with underscores turned into dots. For example, "sys_user$T" gives
				// "sys.user". Names without "$" are always kept.
				if (tableId == null) {
					if (tableName.contains("$")) {
						String prefix = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
						if (scopeIds.contains(prefix)) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("tableId", tableId);
							map.put("tableName", tableName);
							map.put("description", description);
							difTableNames.add(map);
						}
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tableId", tableId);
						map.put("tableName", tableName);
						map.put("description", description);
						difTableNames.add(map);
					}
				} else if (tableId.contains(".")) {
					// Same module rule as castGotModelToDictionary: the id up to its last dot must
					// appear in scopeIds.
					String moduleId = tableId.substring(0, tableId.lastIndexOf("."));
					if (scopeIds.contains(moduleId)) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tableId", tableId);
						map.put("tableName", tableName);
						map.put("description", description);
						difTableNames.add(map);
					}
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tableId", tableId);
					map.put("tableName", tableName);
					map.put("description", description);
					difTableNames.add(map);
				}
			}

			@Override
			public void onStart() {
				log.info("onStart");
			}

			@Override
			public void onException(Throwable e) {
				// Errors reported through this callback are only logged. The method still returns
				// whatever differences were collected.
				log.error("校验结构失败", e);
			}

			@Override
			public void onComplete() {
				log.info("结构校验完成");
			}

		};
		// Exceptions thrown by the engine are logged and rethrown wrapped, and the finally block
		// still closes the connection.
		try {
			MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
			mergeDatabase.validateGotDatabase(datadictionary, database, monitor);
		} catch (Exception e) {
			log.error("校验结构失败", e);
			throw new RuntimeException(e);
		} finally {
			if (database != null)
				database.close();
		}
		return difTableNames;
	}

	public static Map<String, String> validateDataConflict(Datadictionary sourceDatadictionary,
			Datadictionary targetDatadictionary, List<String> scopeIds) {
		// Keyed by table name, so a later report for the same table replaces the earlier
		// description.
		Map<String, String> configs = new HashMap<String, String>();
		Database database = getDatabase();
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void onWorked(String tableId, String tableName, String description) {
				if (tableId.contains(".")) {
					// Reassigning the parameter only changes this local copy. It turns "a.b.T"
					// into the module id "a.b" for the scope check.
					tableId = tableId.substring(0, tableId.lastIndexOf("."));
					if (scopeIds.contains(tableId))
						configs.put(tableName, description);
				} else
					configs.put(tableName, description);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Throwable e) {
				log.error("数据校验异常", e);
			}

			@Override
			public void onComplete() {
				log.debug("validateDatabaseData Complete");
			}
		};
		try {
			MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
			mergeDatabase.validateDatabaseData(sourceDatadictionary, targetDatadictionary, database, monitor);
		} catch (Throwable e) {
			log.error("校验数据失败", e);
			throw new RuntimeException(e);
		} finally {
			if (database != null)
				database.close();
		}
		return configs;
	}

	/**
	 * Compares the two dictionaries only, with no database connection. Exceptions from the engine
	 * reach the caller unwrapped.
	 */
	public static Set<String> compareGotDatabase(Datadictionary sourceDatadictionary,
			Datadictionary targetDatadictionary) {
		Set<String> tableIds = new HashSet<String>();
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void onWorked(String tableId, String tableName, String message) {
				// Only the table ids are kept; being a set, repeated reports for one table count
				// once.
				tableIds.add(tableId);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Throwable e) {
				log.error("数据校验失败", e);
			}

			@Override
			public void onComplete() {
			}
		};
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		mergeDatabase.compareGotDatabase(sourceDatadictionary, targetDatadictionary, monitor);
		return tableIds;
	}

	/**
	 * Applies the differences for the given table ids to the development database. It returns the
	 * engine's messages in the order they were reported.
	 */
	public static List<String> modifyDatabase(Set<String> tableIds, Datadictionary sourceDatadictionary,
			Datadictionary targetDatadictionary) {
		List<String> modifys = new ArrayList<String>();
		Database database = getDatabase();
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void onWorked(String tableId, String tableName, String message) {
				modifys.add(message);
			}

			@Override
			public void onStart() {
			}

			// Errors reported through this callback are neither logged nor rethrown. Only
			// exceptions thrown out of modifyDatabase reach the catch below.
			@Override
			public void onException(Throwable e) {
			}

			@Override
			public void onComplete() {
			}
		};
		try {
			MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
			mergeDatabase.modifyDatabase(tableIds, sourceDatadictionary, targetDatadictionary, database, monitor);
		} catch (Exception e) {
			log.error("拟合结构异常", e);
			throw new RuntimeException(e);
		} finally {
			if (database != null)
				database.close();
		}
		return modifys;
	}

}
