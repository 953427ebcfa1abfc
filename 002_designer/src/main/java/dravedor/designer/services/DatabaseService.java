/*
 * Builds an in-memory data dictionary from every Enum, DataType and Table document the locator
 * holds. It opens the development data area's database from the container's config files and hands
 * both to the merge library to validate or alter tables. Each operation collects the library's
 * progress reports into the private Rows monitor as one map per report, and opens its own
 * connection and closes it in a finally block. cleanSplithTable reuses validateTables: rows
 * without a tableId are tables the model lacks, and it drops each one.
 */
package dravedor.designer.services;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 数据库服务：按整个层链的模型（Enum、DataType、Table）校验、同步开发数据区的数据库表结构
 */
public class DatabaseService {

	private static Logger log = Logger.getLogger(DatabaseService.class);

	/**
	 * 整个层链的模型构成的数据字典
	 */
	public Datadictionary getDatadictionary() {
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		datadictionary.addEnumDocuments(locator.getEntityDocumentMap(EntityType.Enum).values().toArray(new String[0]));
		datadictionary.addDataTypeDocuments(
				locator.getEntityDocumentMap(EntityType.DataType).values().toArray(new String[0]));
		datadictionary.addTableDocuments(locator.getEntityDocumentMap(EntityType.Table).values().toArray(new String[0]));
		return datadictionary;
	}

	/**
	 * 连接DataArea.xml指定的开发数据区（dataArea/dataArea.&lt;area&gt;.xml）的数据库
	 */
	public Database getDatabase() {
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		// Reads the dev data-area name from DataArea.xml, then loads dataArea.<name>.xml. If a
		// file is missing or a property is absent, selectSingleNode returns null and the getText
		// call throws.
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml"))
				.getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();
		Element sessionFactory = (Element) FileUtils
				.readFileToDocument(
						new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea)))
				.getRootElement().selectSingleNode("./hibernate-configuration/session-factory");
		// Fills URL, user name and password in that order, matching the createDatabase arguments
		// below.
		String[] values = new String[3];
		String[] names = { "hibernate.connection.url", "hibernate.connection.username", "hibernate.connection.password" };
		for (int i = 0; i < names.length; i++) {
			values[i] = sessionFactory.selectSingleNode(String.format("./property[@name='%s']", names[i])).getText();
		}
		return DatabaseFactory.createDatabase(values[0], values[1], values[2], DesignerServer.db_ignoreRegexs);
	}

	/**
	 * 结构校验，每处差异一行：tableId（GOT中没有的表为null）、tableName、description
	 */
	public List<Map<String, Object>> validateTables() {
		Rows rows = new Rows();
		Database database = getDatabase();
		try {
			MergeDatabaseFactory.getInstance().validateGotDatabase(getDatadictionary(), database, rows);
		} finally {
			// Closing in finally releases the connection even when validation throws.
			database.close();
		}
		return rows.rows;
	}

	/**
	 * 在数据库中按模型建表、增加字段、修改字段类型，返回执行的语句
	 */
	public List<String> syncTables(Set<String> tableIds) {
		Rows rows = new Rows();
		Datadictionary datadictionary = getDatadictionary();
		Database database = getDatabase();
		try {
			MergeDatabaseFactory.getInstance().modifyDatabase(tableIds, datadictionary, datadictionary, database, rows);
		} finally {
			database.close();
		}
		List<String> sqls = new ArrayList<String>();
		for (Map<String, Object> row : rows.rows) {
			// Only the description of each report is returned, which this method treats as the
			// executed statement text.
			sqls.add((String) row.get("description"));
		}
		return sqls;
	}

	/**
	 * 删除模型中没有的表（与DesignerServer.db_ignoreRegexs匹配的除外），返回删除的表名
	 */
	public List<String> cleanSplithTable() throws SQLException {
		List<String> tables = new ArrayList<String>();
		// validateTables opens and closes its own connection, so a second connection is opened for
		// the drops.
		for (Map<String, Object> row : validateTables()) {
			if (row.get("tableId") == null) {
				tables.add((String) row.get("tableName"));
			}
		}
		Database database = getDatabase();
		try {
			for (String table : tables) {
				// Table names go through Database.quote. A failing drop throws out of the loop, so
				// later tables are not dropped and the log line is not written.
				database.execute("drop table " + Database.quote(table));
			}
		} finally {
			database.close();
		}
		log.info("清理多余表：" + tables);
		return tables;
	}

	/**
	 * 把每次报告收为一行
	 */
	private static class Rows implements ProgressMonitor {

		/**
		 * Filled by onWorked and read by the enclosing class after the merge call returns.
		 */
		private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		@Override
		public void onWorked(String tableId, String tableName, String description) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("tableId", tableId);
			row.put("tableName", tableName);
			row.put("description", description);
			rows.add(row);
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onException(Throwable e) {
			// Failures reported here are only logged, so the calling method still returns whatever
			// rows were gathered.
			log.error("数据库操作失败", e);
		}

		@Override
		public void onComplete() {
		}
	}
}
