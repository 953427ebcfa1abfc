/*
 * Runs the layer upgrade service end to end against the sample installation. It stages an edited
 * sys 3.3.0 package and the demo.crm.sms 1.1.0 plugin in the update cache, then builds a service
 * that compares the installed layers with those targets. The tests cover the relation checks, the
 * analysis report, the database structure check, and the confirmed upgrade together with backup
 * and restore. Before all tests, a customer copy of the Name data type is written into the ent
 * layer. After all tests, that copy is deleted, the GOT model is reinitialised and the sample
 * tables are dropped. The fixtures are static and shared, so a test that needs an altered plugin
 * works on its own copy.
 */
package dravedor.gdt.designer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.utils.MergeDatabaseUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import info.dravedor.got.database.Database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 层链升级的服务：样例安装升级到应用市场的底座sys 3.3.0(其中NoYes的Yes改名为True、Name的Label改为名字)与插件
 * demo.crm.sms 1.1.0；ent层有一份客户改过Label的Name。数据库部分用样例安装的PostgreSQL数据库。
 */
class LayerUpgradeServiceTest {

	/**
	 * Layers folder of the sample web application. It is read for the sys package version and for
	 * the installed plugin.
	 */
	private static File layers;

	/**
	 * ent-layer copy of the Name data type, created before all tests and deleted after them.
	 */
	private static File entName;

	/**
	 * Upgrade descriptors built once and shared by all tests. sms is created with crm as its
	 * solution.
	 */
	private static PedestalLayerInfo sys;

	private static SolutionLayerInfo crm;

	private static SolutionPluginInfo sms;

	@BeforeAll
	static void targetVersionsInTheUpdateCache() throws Exception {
		File base = SampleInstallation.basePath();
		DesignerServer.prepareStart(base);
		layers = new File(base, "Project/Server/DravedorERP/WEB-INF/layers");
		entName = new File(layers, "ent/datadictionary/datatypes/Name.xml");
		// Opens the installed sys package as a zip file system and copies its Name.xml into ent,
		// with modifiedLayer set to ent and a changed label. This gives ent a customer-edited
		// copy.
		try (FileSystem lyr = FileSystems.newFileSystem(new File(layers, "layer_sys.lyr").toPath())) {
			write(entName, read(lyr.getPath("datadictionary/datatypes/Name.xml"))
					.replace("modifiedLayer=\"sys\"", "modifiedLayer=\"ent\"").replace("<Value>名称</Value>", "<Value>客户名称</Value>"));
		}

		sys = new PedestalLayerInfo();
		sys.setLayerId("sys");
		sys.setDeploymentMode(LayerDeploymentMode.Package);
		sys.setCurrentVersion("3.2.0");
		sys.setTargetVersion("3.3.0");
		sys.setOnline(true);
		// The market archive is unpacked into a temp folder only to copy layer_sys.lyr into the
		// update slot for 3.3.0. The folder is deleted right after.
		File market = FileUtils.mkTempDir();
		ZipUtil.unZipFiles("../stubs/market/layer/platform-3.3.0/layers-3.3.0.lyrs", market.getPath());
		FileUtils.copyFile(new File(market, "layer_sys.lyr"), sys.getUpdateFile("3.3.0"));
		FileUtils.deleteDirectory(market);
		// Edits the cached target in place: the NoYes item Yes becomes True, and the Name label
		// changes. The analysis test expects these as a rename and a label change.
		try (FileSystem lyr = FileSystems.newFileSystem(sys.getUpdateFile("3.3.0").toPath())) {
			edit(lyr.getPath("datadictionary/enums/NoYes.xml"), "name=\"Yes\"", "name=\"True\"");
			edit(lyr.getPath("datadictionary/datatypes/Name.xml"), "<Value>名称</Value>", "<Value>名字</Value>");
		}

		crm = new SolutionLayerInfo();
		crm.setSolutionId("demo.crm");
		crm.setDeploymentMode(SolutionDeploymentMode.Source);
		crm.setOnline(true);
		sms = new SolutionPluginInfo(crm);
		sms.setPluginId("demo.crm.sms");
		sms.setDeploymentMode(SolutionPluginDeploymentMode.Package);
		sms.setCurrentVersion("1.0.0");
		sms.setTargetVersion("1.1.0");
		sms.setOnline(true);
		FileUtils.copyFile(new File("../stubs/market/plugin/demo.crm.sms-1.1.0/demo.crm.sms.plugin"),
				sms.getUpdateFile("1.1.0"));
	}

	@AfterAll
	static void removeTheCustomerCopy() throws Exception {
		Files.delete(entName.toPath());
		ObjectContainer.getInstance(GOTManager.class).initialize();
		dropTables();
	}

	/**
	 * Builds a service for the cached sys 3.3.0 and the given plugin file, with no solution or
	 * extension files. The three init calls run in this order, source model, then target model,
	 * then the combined model, before any check or analysis.
	 */
	private static LayerUpgradeService service(File pluginFile) throws Exception {
		LayerUpgradeService service = new LayerUpgradeService();
		service.setLayerFiles(List.of(sys.getUpdateFile("3.3.0")));
		service.setSolutionFiles(new ArrayList<>());
		service.setSolutionPluginFiles(List.of(pluginFile));
		service.setSolutionExtensionFiles(new ArrayList<>());
		service.initSourceGOTModel();
		service.initTargetGOTModel();
		service.initGOTModel(new NullProgressMonitor());
		return service;
	}

	/**
	 * Runs analysis through a monitor that collects each reported result. failure starts as a
	 * placeholder error, so the assertion fails unless done is called, and done(null) clears it.
	 */
	private static List<Element> analysis(LayerUpgradeService service) throws Exception {
		List<Element> results = new ArrayList<>();
		Throwable[] failure = { new AssertionError("未结束") };
		service.analysis(new Monitor() {
			@Override
			public void reportResult(Element result) {
				results.add(result);
			}

			@Override
			public void done(Throwable e) {
				failure[0] = e;
			}
		});
		assertNull(failure[0]);
		return results;
	}

	/** 实体类型 id 调整类型 级别 内部节点 属性 当前值 升级值 */
	private static List<String> items(List<Element> results) {
		// A missing attribute is rendered as "null" through String.valueOf. This is how the
		// expected strings below show absent values, such as the null innerId of a property
		// change.
		List<String> items = new ArrayList<>();
		for (Element result : results) {
			for (Object item : result.elements("Item")) {
				Element e = (Element) item;
				items.add(String.join(" ", result.getName(), result.attributeValue("id"), e.attributeValue("modifyType"),
						e.attributeValue("modifyLevel"), String.valueOf(e.attributeValue("innerId")),
						String.valueOf(e.attributeValue("propertyName")), String.valueOf(e.attributeValue("sourceValue")),
						String.valueOf(e.attributeValue("targetValue"))));
			}
		}
		return items;
	}

	@Test
	void analysisFindsTheUpgradeChangesAndLeavesTheCustomersOwnContentAlone() throws Exception {
		LayerUpgradeService service = service(sms.getUpdateFile("1.1.0"));
		// Empty lists mean no broken relations, both for the installed demo.crm and demo.crm.sms
		// scope and for the target model.
		assertEquals(List.of(), service.checkSourceRelation(List.of("demo.crm", "demo.crm.sms")));
		assertEquals(List.of(), service.checkTargetRelation());

		// The expected order is enums, then data types, then tables. The ent label change is
		// marked Cannot, so the customer's 客户名称 stays. The StringSize change from 60 to 80 is
		// marked Must and is merged later.
		assertEquals(List.of("Enum 10100001 InnerNode_Rename Must 10002 null Yes True",
				"DataType 20100001 Entity_Promote Notify null null null null",
				"DataType 20100001 Entity_Property_Value Cannot null Label 客户名称 名字",
				"DataType 20100001 Entity_Property_Value Must null StringSize 60 80",
				"Table demo.crm.30500001 InnerNode_Add Must 50027 null null null"), items(analysis(service)));
	}

	@Test
	void targetRelationCheckReportsABrokenReference() throws Exception {
		// Works on a 1.1.1 copy so the shared 1.1.0 plugin file stays intact for the other tests.
		// The edit points SmsLog's reference at an id the target model does not contain.
		File broken = sms.getUpdateFile("1.1.1");
		FileUtils.copyFile(sms.getUpdateFile("1.1.0"), broken);
		try (FileSystem plugin = FileSystems.newFileSystem(broken.toPath())) {
			edit(plugin.getPath("datadictionary/tables/demo.crm.sms.SmsLog.xml"), "refentityid=\"20300001\"",
					"refentityid=\"20300099\"");
		}
		List<RelationError> errors = service(broken).checkTargetRelation();
		// Each error is rendered as entity name, node name and description, and compared against
		// the single expected message.
		assertEquals(List.of("demo.crm.sms.SmsLog Mobile 引用的实体【20300099 Phone】不存在"),
				errors.stream().map(e -> e.getProperty().getGOTNode().getEntity().getName() + " "
						+ e.getProperty().getGOTNode().getName() + " " + e.getDescription()).collect(Collectors.toList()));
	}

	@Test
	void structureCheckComparesTheCurrentModelWithTheDatabase() throws Exception {
		LayerUpgradeService service = service(sms.getUpdateFile("1.1.0"));
		List<String> scopeIds = List.of("demo.crm", "demo.crm.sms");
		// Drops the tables and recreates them from the current data dictionary, so the first
		// comparison starts with no differences.
		syncTables();
		assertEquals(List.of(), MergeDatabaseUtil.validateGotDatabase(service.getDatadictionary(Map.of("sys", sys), scopeIds),
				scopeIds));
		// Dropping one column must then be reported as exactly one missing-field row for that
		// table.
		execute("alter table \"demo_crm$Visit\" drop column \"Note\"");
		assertEquals(List.of("demo_crm$Visit 数据库表缺少字段【Note】"),
				MergeDatabaseUtil.validateGotDatabase(service.getDatadictionary(Map.of("sys", sys), scopeIds), scopeIds)
						.stream().map(r -> r.get("tableName") + " " + r.get("description")).collect(Collectors.toList()));
	}

	@Test
	void confirmWritesTheTargetVersionsIntoTheLayersAltersTheDatabaseAndBackupRestores() throws Exception {
		LayerUpgradeService service = service(sms.getUpdateFile("1.1.0"));
		// An empty GOT skeleton with one container per entity type. Each analysis result is placed
		// under the container that its entity type's XPath selects, which is the shape that
		// modifys receives.
		Element entityModifys = DocumentHelper.parseText("<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary>"
				+ "<Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>").getRootElement();
		for (Element result : analysis(service)) {
			((Element) entityModifys.selectSingleNode(EntityType.valueOf(result.getName()).getEntityTypeXPath())).add(result);
		}
		// Tables and a backup are made before modifys, so the database change can be checked and
		// restore can bring back the 3.2.0 state.
		syncTables();
		BackupService backupService = new BackupService();
		backupService.backup(new NullProgressMonitor());
		Throwable[] failure = { new AssertionError("未结束") };
		// Passes null as the first argument, the backup layers root, and the sys and crm
		// descriptors keyed by their ids. Failures are reported through done, as in analysis.
		service.modifys(null, backupService.getBackupLayersRoot(), Map.of("sys", sys), Map.of("demo.crm", crm),
				entityModifys, new Monitor() {
					@Override
					public void reportResult(Element result) {
					}

					@Override
					public void done(Throwable e) {
						failure[0] = e;
					}
				});
		assertNull(failure[0]);
		assertEquals("3.3.0", sysVersion());
		try (FileSystem plugin = FileSystems.newFileSystem(new File(layers, "plg/demo.crm/demo.crm.sms.plugin").toPath())) {
			assertTrue(read(plugin.getPath("ApplicationPlugin.xml")).contains("<version>1.1.0</version>"));
		}
		// 客户的Name合入了升级的长度，自己改的Label不动
		String name = read(entName.toPath());
		// Passing name as the assertion message prints the whole merged file when the check fails.
		assertTrue(name.contains("<Value>80</Value>") && name.contains("<Value>客户名称</Value>"), name);
		Database database = new DatabaseService().getDatabase();
		try {
			// The Result column is expected to be varchar(60) after the upgrade. Inner node 50027
			// of demo.crm.30500001, reported as added by the analysis, must now exist in the model
			// with the name Result.
			assertEquals("varchar(60)", database.getColumns("demo_crm$Visit").get("Result"));
		} finally {
			database.close();
		}
		assertTrue(ObjectContainer.getInstance(GOTManager.class).getEntityNode("demo.crm.30500001").getChildNode("50027")
				.getName().equals("Result"));

		// Restore must bring back the 3.2.0 sys package and the ent Name copy with its length of
		// 60.
		backupService.restore();
		assertEquals("3.2.0", sysVersion());
		assertTrue(read(entName.toPath()).contains("<Value>60</Value>"));
	}

	private static String sysVersion() throws Exception {
		// Reads the version stored in the installed sys package through the layer resolver.
		return ObjectContainer.getInstance(LayerResolver.class).resolveLayer(new File(layers, "layer_sys.lyr").getPath())
				.getLayerVersion();
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing parent folders first, because the ent data type folder may not exist
		// yet.
		Files.createDirectories(file.toPath().getParent());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void edit(Path path, String from, String to) throws Exception {
		// Replaces every occurrence of from. When the path belongs to a zip file system, the
		// change reaches the archive when that file system is closed.
		Files.write(path, read(path).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static void syncTables() throws Exception {
		dropTables();
		DatabaseService databaseService = new DatabaseService();
		// Syncs every table in the current data dictionary after the four sample tables have been
		// dropped, so no table keeps old columns.
		databaseService.syncTables(databaseService.getDatadictionary().getTables().keySet());
	}

	private static void dropTables() throws Exception {
		// Each name is quoted by Database.quote, and "if exists" keeps the drop from failing when
		// a table is absent.
		for (String table : new String[] { "Customer", "demo_crm$Visit", "demo_svc$Ticket", "demo_crm_sms$SmsLog" }) {
			execute("drop table if exists " + Database.quote(table));
		}
	}

	private static void execute(String sql) throws Exception {
		// Opens a new connection for each statement and closes it even when the statement fails.
		Database database = new DatabaseService().getDatabase();
		try {
			database.execute(sql);
		} finally {
			database.close();
		}
	}

	/** 只关心结果的进度监视器 */
	private abstract static class Monitor implements ProgressMonitor {
		/**
		 * The progress callbacks do nothing; the anonymous subclasses supply only reportResult and
		 * done.
		 */
		@Override
		public void beginTask(int totalWork) {
		}

		@Override
		public void worked(int work, String taskInfo) {
		}

		@Override
		public void setTaskName(String taskName) {
		}
	}
}
