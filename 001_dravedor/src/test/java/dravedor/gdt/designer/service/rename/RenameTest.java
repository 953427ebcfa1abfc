/*
 * Applies the table and form rename upgrades to the sample installation's LayerProject sources and
 * checks the rewritten Java files. The sources are copied once before all tests and copied back
 * after each test, so every test renames the same untouched Customer sources. Both tests build
 * their rename with entityRename (Customer to Client, obj layer on both sides). Each ends by
 * asserting that the layer project has no compile errors.
 */
package dravedor.gdt.designer.service.rename;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dravedor.gdt.designer.SampleInstallation.readLayerSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.gdt.designer.SampleInstallation;
import dravedor.gdt.designer.handler.JDTHandler;

/**
 * 升级中的重命名经JDTService作用于样例安装的LayerProject源码。
 */
class RenameTest {

	/**
	 * Root of the LayerProject sources, used to check whether renamed files still exist.
	 */
	private static File src;
	/**
	 * Copy of the sources taken before any test; restoreTheSampleSources copies it back.
	 */
	private static File saved;

	@BeforeAll
	static void saveTheSampleSources() throws Exception {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		src = SampleInstallation.layerSources();
		saved = SampleInstallation.saveLayerSources();
	}

	@AfterEach
	void restoreTheSampleSources() throws Exception {
		// Without this, the first test's rename would carry over, and the second test would find
		// no Customer classes to rename.
		SampleInstallation.restoreLayerSources(saved);
	}

	@Test
	void tableRenameRenamesClassesFieldAndAccessorsWithTheirReferences() throws Exception {
		EntityRename rename = entityRename("30200001");
		// Renames TableField node 20002 from Name to FullName. The assertions below expect the
		// constant and accessors to take the new name, while the constant's string value stays
		// "Name".
		NodeRename field = new NodeRename("30200001", "20002", "TableField", "Name", "FullName");
		// The field's type is written as a JVM type signature, and it matches the String setter
		// parameter checked below.
		field.setTableFiledParameterType(new String[] { "Ljava.lang.String;" });
		// An empty list means no form data source fields referring to the field are renamed with
		// it.
		field.setRefFormDataSourceFieldsRename(new ArrayList<>());
		rename.addNodeRenames(field);
		new TableRename().doModifyEntity(rename);

		String base = readLayerSource("dravedor/erp/layers/obj/tables/base/BaseClient.java");
		assertTrue(base.contains("public class BaseClient {"));
		assertTrue(base.contains("String _FullName = \"Name\""));
		assertTrue(base.contains("public String getFullName() {"));
		assertTrue(base.contains("public void setFullName(String name) {"));
		assertTrue(readLayerSource("dravedor/erp/layers/obj/tables/Client.java").contains("import dravedor.erp.layers.obj.tables.base.BaseClient;"));
		// The obj table class file is replaced by Client.java, not copied.
		assertFalse(new File(src, "dravedor/erp/layers/obj/tables/Customer.java").exists());
		// 引用随之改变；ent层同名的类是另一个类，不变
		assertTrue(readLayerSource("dravedor/erp/layers/ent/tables/base/BaseCustomer.java").contains("extends dravedor.erp.layers.obj.tables.Client {"));
		// A form data source in the obj layer that typed its record with the table class now uses
		// Client.
		assertTrue(readLayerSource("dravedor/erp/layers/obj/forms/Customer/datasource/base/Form_Customer_DataSourceBase_Customer.java")
				.contains("protected Client record = new Client();"));
		assertTrue(readLayerSource("dravedor/erp/layers/ent/tables/Customer.java").contains("public class Customer extends BaseCustomer {"));
		assertFalse(JDTHandler.getServer().isLayerProjectHasCompileError());
	}

	@Test
	void formRenameRenamesDataSourceClassesAndTheFormPackageWithItsSubpackages() throws Exception {
		EntityRename rename = entityRename("40200001");
		rename.setSourceFormDataSources(Collections.singletonMap("20001", "Customer"));
		rename.setTargetFormDataSources(Collections.singletonMap("20001", "Customer"));
		new FormRename().doModifyEntity(rename);

		String dir = "dravedor/erp/layers/obj/forms/";
		// The whole Customer form package, including its base and datasource subpackages, has
		// moved.
		assertFalse(new File(src, dir + "Customer").exists());
		assertTrue(readLayerSource(dir + "Client/Form_Client.java").contains("package dravedor.erp.layers.obj.forms.Client;"));
		assertTrue(readLayerSource(dir + "Client/base/FormBase_Client.java").contains(
				"import dravedor.erp.layers.obj.forms.Client.datasource.Form_Client_DataSource_Customer;"));
		assertTrue(readLayerSource(dir + "Client/datasource/Form_Client_DataSource_Customer.java")
				.contains("extends Form_Client_DataSourceBase_Customer {"));
		assertTrue(new File(src, dir + "Client/datasource/base/Form_Client_DataSourceBase_Customer.java").exists());
		assertFalse(JDTHandler.getServer().isLayerProjectHasCompileError());
	}

	/**
	 * Every test renames Customer to Client inside the obj layer, with isPromote false; only the
	 * entity id differs.
	 */
	private static EntityRename entityRename(String entityId) {
		EntityRename rename = new EntityRename(entityId);
		rename.setSourceEntityName("Customer");
		rename.setTargetEntityName("Client");
		rename.setSourceEntityModifyLayer("obj");
		rename.setTargetEntityModifyLayer("obj");
		rename.setIsPromote(false);
		return rename;
	}
}
