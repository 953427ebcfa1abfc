/*
 * Checks DatabaseService and the merge engine against the sample installation's PostgreSQL
 * database. The first test syncs the data dictionary's tables into the database, damages them by
 * hand, and expects validateTables to report the drift and syncTables with cleanSplithTable to
 * repair it. The second builds a target dictionary in which a Customer field is renamed and
 * narrowed. It expects compareGotDatabase, validateDatabaseData and modifyDatabase to report the
 * model changes, then the conflicting rows, then the SQL they ran. dropTables runs around each
 * test, so every test starts without these tables and with no ignore patterns.
 */
package dravedor.designer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.designer.SampleInstallation;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 数据库服务与合并，在样例安装的PostgreSQL数据库上（host/postgres.sh准备）；用到的表在每个测试前后删除
 */
class DatabaseServiceTest {

	/**
	 * Data dictionary id of the Customer table; the reports pair this id with the table name
	 * Customer.
	 */
	private static final String CUSTOMER = "30200001";

	/**
	 * Each getDatabase call on this service hands back a Database that the caller closes, as every
	 * test and dropTables do in finally or at the end.
	 */
	private final DatabaseService service = new DatabaseService();

	@BeforeAll
	static void startOnTheSampleInstallation() {
		// The sample installation is created once per JVM and shared with the other test classes,
		// which also call prepareStart on it.
		DesignerServer.prepareStart(SampleInstallation.basePath());
	}

	/**
	 * Runs both before and after every test, so a test that failed half way leaves no table behind
	 * to change the next test's column maps.
	 */
	@BeforeEach
	@AfterEach
	void dropTables() throws Exception {
		// db_ignoreRegexs is static and the first test sets it, so it is reset here before the
		// next test reads it.
		DesignerServer.db_ignoreRegexs = new String[0];
		Database database = service.getDatabase();
		for (String table : new String[] { "Customer", "demo_crm$Visit", "demo_svc$Ticket", "demo_crm_sms$SmsLog", "Extra", "ignored_x" }) {
			// The names are quoted because PostgreSQL folds unquoted identifiers to lower case and
			// these tables have mixed case and a $. The "if exists" clause lets the drop pass when
			// a test never created the table.
			database.execute("drop table if exists " + Database.quote(table));
		}
		database.close();
	}

	/**
	 * Flattens each report map to "tableId tableName description" so a whole report compares in
	 * one assertEquals; a row without an id prints as "null", as for the Extra table.
	 */
	private static List<String> rows(List<Map<String, Object>> rows) {
		return rows.stream().map(r -> r.get("tableId") + " " + r.get("tableName") + " " + r.get("description"))
				.collect(Collectors.toList());
	}

	@Test
	void syncTablesThenStructureCheckThenCleanExtraTables() throws Exception {
		// After a full sync the column maps are compared as text, so both the column types and the
		// order in which getColumns returns them must match.
		service.syncTables(service.getDatadictionary().getTables().keySet());
		Database database = service.getDatabase();
		try {
			assertEquals("{Code=varchar(20), Name=varchar(60), Type=integer, Blocked=integer, CreditLimit=numeric(28,2), "
					+ "Phone=varchar(30)}", database.getColumns("Customer").toString());
			assertEquals("{Customer=varchar(20), VisitType=integer, VisitDate=date, Contact_Phone=varchar(30), "
					+ "Contact_Mobile=varchar(30), Note=varchar(60), SmsSent=integer}",
					database.getColumns("demo_crm$Visit").toString());
			assertEquals("{Customer=varchar(20), Mobile=varchar(30), SentTime=timestamp, Content=varchar(60)}",
					database.getColumns("demo_crm_sms$SmsLog").toString());
			// Right after a sync there is nothing to report.
			assertEquals(List.of(), service.validateTables());

			// Four kinds of drift: a missing column, a narrowed column, a table the dictionary
			// lacks, and a table the ignore pattern set below must hide.
			database.execute("alter table \"Customer\" drop column \"Phone\"");
			database.execute("alter table \"Customer\" alter column \"Name\" type varchar(30)");
			database.execute("create table \"Extra\" (a integer)");
			database.execute("create table \"ignored_x\" (a integer)");
			DesignerServer.db_ignoreRegexs = new String[] { "ignored_.*" };
			// Two Customer rows come first, then Extra with a null id; ignored_x is absent because
			// it matches "ignored_.*".
			assertEquals(List.of("30200001 Customer 字段【Name】类型不一致：GOT为varchar(60)，数据库为varchar(30)",
					"30200001 Customer 数据库表缺少字段【Phone】", "null Extra GOT中不存在该表"),
					rows(service.validateTables()));

			// Re-syncing only Customer restores Phone and the width of 60, cleanSplithTable drops
			// Extra and names it, and ignored_x survives because the ignore pattern still holds.
			service.syncTables(Set.of(CUSTOMER));
			assertEquals(List.of("Extra"), service.cleanSplithTable());
			assertEquals(List.of(), service.validateTables());
			assertTrue(database.getTableNames().contains("ignored_x"));
		} finally {
			database.close();
		}
	}

	@Test
	void upgradeReportsChangesAndDataConflictsThenModifiesTheTable() throws Exception {
		// The target dictionary gets the same enum and data type documents as the source but only
		// the Customer table, so the other three tables are reported as deleted.
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		MemoryDatadictionary target = new MemoryDatadictionary();
		target.addEnumDocuments(locator.getEntityDocumentMap(EntityType.Enum).values().toArray(new String[0]));
		target.addDataTypeDocuments(locator.getEntityDocumentMap(EntityType.DataType).values().toArray(new String[0]));
		// 目标模型中Name改名为FullName、长度60改为40
		target.addTableDocuments(new String[] { locator.getEntityDocumentMap(EntityType.Table).get(CUSTOMER)
				.replace("name=\"Name\" type=\"String\"", "name=\"FullName\" type=\"String\"")
				.replace("<Value>60</Value>", "<Value>40</Value>") });
		// The source is read before any database change, so both compare steps run against the
		// dictionary as installed.
		Datadictionary source = service.getDatadictionary();
		service.syncTables(Set.of(CUSTOMER));
		MergeDatabase merge = MergeDatabaseFactory.getInstance();
		Database database = service.getDatabase();
		try {
			// The name has 43 characters (40 digits and "-45"), which fits varchar(60) but not 40.
			// This gives exactly one over-length row, and Type 5 gives the one enum conflict.
			database.execute("insert into \"Customer\" (\"Code\", \"Name\", \"Type\") values (?, ?, ?)", "C001",
					"0123456789012345678901234567890123456789-45", 5);
			List<String> seen = new ArrayList<String>();
			// The model differences come out in this order: the three table deletions, then the
			// rename, then the type change reported under the new name.
			merge.compareGotDatabase(source, target, monitor(seen));
			assertEquals(List.of("demo.crm.30500001 demo_crm$Visit 删除表", "demo.svc.30500001 demo_svc$Ticket 删除表",
					"demo.crm.sms.30600001 demo_crm_sms$SmsLog 删除表",
					"30200001 Customer 字段名由【Name】改为【FullName】", "30200001 Customer 字段【FullName】类型由varchar(60)改为varchar(40)"),
					seen);

			seen.clear();
			// The data check runs on the live rows before anything is altered, so it still finds
			// the 43-character value.
			merge.validateDatabaseData(source, target, database, monitor(seen));
			assertEquals(List.of("30200001 Customer 字段【FullName】有1条数据长度超过40", "30200001 Customer 字段【Type】有1条数据的枚举值已不存在"),
					seen);

			seen.clear();
			// Only CUSTOMER is modified. The rename is issued before the type change because the
			// ALTER ... USING statement already refers to FullName.
			merge.modifyDatabase(Set.of(CUSTOMER), source, target, database, monitor(seen));
			assertEquals(List.of("30200001 Customer alter table \"Customer\" rename column \"Name\" to \"FullName\"",
					"30200001 Customer alter table \"Customer\" alter column \"FullName\" type varchar(40) using \"FullName\"::varchar(40)"),
					seen);
			// The column is read back under its new name to confirm both statements took effect.
			assertEquals("varchar(40)", database.getColumns("Customer").get("FullName"));
		} finally {
			database.close();
		}
	}

	/**
	 * The monitor records only onWorked lines. An exception passed to onException is dropped, so a
	 * failure shows up only as lines missing from the expected list.
	 */
	private static ProgressMonitor monitor(List<String> seen) {
		return new ProgressMonitor() {
			@Override
			public void onWorked(String tableId, String tableName, String description) {
				seen.add(tableId + " " + tableName + " " + description);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Throwable e) {
			}

			@Override
			public void onComplete() {
			}
		};
	}
}
