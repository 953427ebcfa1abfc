/*
 * Tests menu and enum analysis followed by modification, on tiny throwaway installations. model
 * writes a sys layer as a zipped layer_sys.lyr and an ent layer as a folder, loads both into a
 * GOTModel and deletes the files. Three such models serve as the installed source, the upgrade
 * target and the original sys content. The analysis results collected through the monitor are
 * passed directly to the modifiers, which rewrite the source model in memory.
 */
package dravedor.gdt.designer.service.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.analysis.EnumAnalysis;
import dravedor.gdt.designer.service.analysis.MenuAnalysis;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 动态修正的规则：包部署的sys层升级，ent层(源码部署)有客户的实体副本；修正把升级内容合入副本，保留客户自建的节点，
 * 改名时修正引用它的属性。
 */
class BaseModifyTest {

	/**
	 * Templates with the modifiedLayer and the child XML as format slots, so one entity can serve
	 * as sys original, sys upgrade or ent copy.
	 */
	private static final String MENU = "<Menu id=\"60100001\" name=\"Main\" createdLayer=\"sys\" modifiedLayer=\"%s\">"
			+ "<Properties><Property><Name>Label</Name><Value>主菜单</Value></Property></Properties>%s</Menu>";

	private static final String ENUM = "<Enum id=\"10100009\" name=\"Level\" createdLayer=\"sys\" modifiedLayer=\"%s\">"
			+ "<Properties><Property><Name>Label</Name><Value>等级</Value></Property></Properties>%s</Enum>";

	/**
	 * A customer-created ent table. Its Default property points at inner node 10001 of enum
	 * 10100009 and holds that node's name, Low, as its value. After the rename, the value must
	 * follow.
	 */
	private static final String TABLE = "<Table id=\"30400001\" name=\"Account\" createdLayer=\"ent\" modifiedLayer=\"ent\">"
			+ "<TableFields><TableField id=\"40001\" name=\"Level\" type=\"Enum\" createdLayer=\"ent\" modifiedLayer=\"ent\">"
			+ "<Properties><Property refentityid=\"10100009\" refinnerid=\"10001\"><Name>Default</Name><Value>Low</Value>"
			+ "</Property></Properties></TableField></TableFields></Table>";

	@BeforeAll
	static void start() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
	}

	/**
	 * Builds a self-closing child element whose created and modified layers are the same.
	 */
	private static String item(String type, String id, String name, String layer) {
		return String.format("<%s id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\"/>", type, id, name, layer,
				layer);
	}

	/** layer_sys.lyr中的sys实体，ent目录中的ent实体 */
	private static GOTModel model(List<String> sys, List<String> ent) throws Exception {
		File root = FileUtils.mkTempDir();
		// Opens a new zip file system with create set to true, which needs the jar: URI form.
		// Entries are written out when the try block closes it.
		try (FileSystem lyr = FileSystems.newFileSystem(URI.create("jar:" + new File(root, "layer_sys.lyr").toURI()),
				Map.of("create", "true"))) {
			write(lyr.getPath("/Layer.xml"), layer("sys", "Dravedor_ERP_No_More_Layer"));
			for (int i = 0; i < sys.size(); i++) {
				write(lyr.getPath("/e" + i + ".xml"), sys.get(i));
			}
		}
		// ent's Layer.xml names sys as its lower layer, and sys names Dravedor_ERP_No_More_Layer,
		// which gives a two-layer chain.
		write(root.toPath().resolve("ent/Layer.xml"), layer("ent", "sys"));
		for (int i = 0; i < ent.size(); i++) {
			write(root.toPath().resolve("ent/e" + i + ".xml"), ent.get(i));
		}
		try {
			// The temp folder is deleted once the model is built, so the assertions work only on
			// what the model already holds.
			return new GOTModel(root);
		} finally {
			FileUtils.deleteDirectory(root);
		}
	}

	private static String layer(String name, String lowerLayer) {
		return String.format("<Layer><name>%s</name><version>1</version><label>%s</label><namespace>n</namespace>"
				+ "<lowerLayer>%s</lowerLayer></Layer>", name, name, lowerLayer);
	}

	private static void write(Path path, String text) throws Exception {
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String children(GOTEntity entity) throws Exception {
		// Names of all descendant nodes in breadth-first order, joined by commas.
		return entity.getChildNodeBFS(true).stream().map(GOTNode::getName).collect(Collectors.joining(","));
	}

	@Test
	void modifyMergesTheUpgradeIntoTheCustomerCopy() throws Exception {
		String a = item("MenuRefMenuItem", "10001", "A", "sys");
		String b = item("MenuRefMenuItem", "10002", "B", "sys");
		String c = item("MenuRefMenuItem", "10003", "C", "sys");
		String x = item("MenuRefMenuItem", "40001", "X", "ent");
		String low = "<EnumItem id=\"10001\" name=\"Low\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>";
		// In the source, sys has A, B and Low. ent's menu copy puts the customer item X between A
		// and B, and ent's enum adds Top after Low.
		GOTModel source = model(List.of(String.format(MENU, "sys", a + b), String.format(ENUM, "sys", low)),
				List.of(String.format(MENU, "ent", a + x + b), TABLE, String.format(ENUM, "ent",
						low + "<EnumItem id=\"40002\" name=\"Top\" createdLayer=\"ent\" modifiedLayer=\"ent\"/>")));
		// 升级：菜单删A、B提前、加C；枚举项Low改名为Minor，其后加Major
		GOTModel target = model(List.of(String.format(MENU, "sys", b + c), String.format(ENUM, "sys",
				"<EnumItem id=\"10001\" name=\"Minor\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>"
						+ "<EnumItem id=\"10002\" name=\"Major\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>")), List.of());
		// The original is the sys content before the upgrade, the common base for comparing source
		// and target.
		GOTModel original = model(List.of(String.format(MENU, "sys", a + b), String.format(ENUM, "sys", low)), List.of());

		Element menus = DocumentHelper.createElement("Menus");
		Element enums = DocumentHelper.createElement("Enums");
		new MenuAnalysis(source, target, original).analysis(monitor(menus));
		new EnumAnalysis(source, target, original).analysis(monitor(enums));
		// Each list starts with Entity_Promote. The menu then shows C added, a reorder and A
		// deleted. The enum shows 10001 renamed and 10002 added.
		assertEquals("Entity_Promote null,InnerNode_Add 10003,InnerNode_Order null,InnerNode_Delete 10001", items(menus));
		assertEquals("Entity_Promote null,InnerNode_Rename 10001,InnerNode_Add 10002", items(enums));

		new MenuModify(source, target, original).modify(menus, monitor(null));
		new EnumModify(source, target, original).modify(enums, monitor(null));
		// After modify, A is gone, X stays ahead of B and C is appended, giving X,B,C. Top stays
		// after the upgraded items, and the table's Default follows the rename to Minor.
		assertEquals("X,B,C", children(source.getEntityById(EntityType.Menu, "60100001")));
		assertEquals("Minor,Major,Top", children(source.getEntityById(EntityType.Enum, "10100009")));
		assertEquals("Minor", source.getEntityById(EntityType.Table, "30400001").getChildNode("40001")
				.getProperty("Default").getValue());
	}

	@SuppressWarnings("unchecked")
	private static String items(Element results) {
		// Collects every Item under any result element in document order, rendering each as its
		// modifyType and innerId.
		List<Element> items = results.selectNodes("*/Item");
		return items.stream().map(i -> i.attributeValue("modifyType") + " " + i.attributeValue("innerId"))
				.collect(Collectors.joining(","));
	}

	/** 把分析结果收进results的进度监视器 */
	private static ProgressMonitor monitor(Element results) {
		// Only reportResult does anything; every other callback is ignored.
		return new ProgressMonitor() {
			@Override
			public void beginTask(int totalWork) {
			}

			@Override
			public void worked(int work, String taskInfo) {
			}

			@Override
			public void reportResult(Element result) {
				results.add(result);
			}

			@Override
			public void done(Throwable e) {
			}

			@Override
			public void setTaskName(String taskName) {
			}
		};
	}
}
