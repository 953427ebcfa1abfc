/*
 * Runs a layer-chain upgrade in stages that share three GOT models held in fields: the current
 * model read from the installed layers, the upgrade model built from a temporary copy of the
 * installed packages with the upgrade files dropped in, and the original target model built from
 * the same copy without them. The setters must supply the upgrade files before initTargetGOTModel,
 * and analysis and modifys pass all three models to per-type analysers and modifiers. modifys
 * applies the chosen fixes to the current model and trial-writes the result into a scratch copy to
 * check data conflicts. It then writes the real layers directory, renames Java code, alters the
 * database and reloads the designer.
 */
package dravedor.gdt.designer.service;

import com.ximpleware.VTDException;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.service.analysis.Analysis;
import dravedor.gdt.designer.service.analysis.ClassAnalysis;
import dravedor.gdt.designer.service.analysis.DataTypeAnalysis;
import dravedor.gdt.designer.service.analysis.EnumAnalysis;
import dravedor.gdt.designer.service.analysis.FormAnalysis;
import dravedor.gdt.designer.service.analysis.MenuAnalysis;
import dravedor.gdt.designer.service.analysis.MenuItemAnalysis;
import dravedor.gdt.designer.service.analysis.TableAnalysis;
import dravedor.gdt.designer.service.modify.ClassModify;
import dravedor.gdt.designer.service.modify.DataTypeModify;
import dravedor.gdt.designer.service.modify.EnumModify;
import dravedor.gdt.designer.service.modify.FormModify;
import dravedor.gdt.designer.service.modify.MenuItemModify;
import dravedor.gdt.designer.service.modify.MenuModify;
import dravedor.gdt.designer.service.modify.Modify;
import dravedor.gdt.designer.service.modify.TableModify;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.service.rename.BaseRename;
import dravedor.gdt.designer.service.rename.ClassRename;
import dravedor.gdt.designer.service.rename.DataTypeRename;
import dravedor.gdt.designer.service.rename.EnumRename;
import dravedor.gdt.designer.service.rename.FormRename;
import dravedor.gdt.designer.service.rename.MenuItemRename;
import dravedor.gdt.designer.service.rename.TableRename;
import dravedor.gdt.designer.ui.DatabaseConflictDialog;
import dravedor.gdt.designer.utils.LayerJavaCode;
import dravedor.gdt.designer.utils.LayerJavaCode.JavaType;
import dravedor.gdt.designer.utils.MergeDatabaseUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;

/**
 * 层链升级：由升级包建立当前和升级后的GOT模型，检查引用，分析差异，执行修正。
 * <ul>
 * <li>源(当前模型)：安装的layers目录；</li>
 * <li>目标(升级模型)：安装中的各包(layer_x.lyr、.app、.plugin、.app.ext)换成升级文件，源码部署的内容为空；</li>
 * <li>原始目标：安装中的各包，源码部署的内容为空，三方比较时区分升级包的修改与当前层的修改。</li>
 * </ul>
 */
public class LayerUpgradeService {

	private static Logger log = Logger.getLogger(LayerUpgradeService.class);

	/**
	 * A directory holding one of these headers is an unpacked application, plugin or extension,
	 * and copyPackages leaves it out.
	 */
	private static final List<String> HEADERS = Arrays.asList("Application.xml", "ApplicationPlugin.xml",
			"ApplicationExtension.xml");

	/**
	 * Each list starts empty, so model building and upgradeJava still work when a setter is never
	 * called.
	 */
	private List<File> layerFiles = new ArrayList<>();

	private List<File> solutionFiles = new ArrayList<>();

	private List<File> solutionPluginFiles = new ArrayList<>();

	private List<File> solutionExtensionFiles = new ArrayList<>();

	/**
	 * Loaded lazily by currentGOT; the entity getters below return null until it exists.
	 */
	private GOTModel sourceGOT;

	/**
	 * Set by initTargetGOTModel and used by analysis and modifys.
	 */
	private GOTModel targetGOT;

	private GOTModel originalTargetGOT;

	public LayerUpgradeService() {
	}

	public void setLayerFiles(List<File> layerFiles) {
		this.layerFiles = layerFiles;
	}

	public void setSolutionFiles(List<File> solutionFiles) {
		this.solutionFiles = solutionFiles;
	}

	public void setSolutionPluginFiles(List<File> solutionPluginFiles) {
		this.solutionPluginFiles = solutionPluginFiles;
	}

	public void setSolutionExtensionFiles(List<File> solutionExtensionFiles) {
		this.solutionExtensionFiles = solutionExtensionFiles;
	}

	public void initSourceGOTModel() throws Exception {
		// The result is discarded; the call only forces the load of sourceGOT.
		currentGOT();
	}

	/**
	 * 升级模型：安装中的各包换成升级文件(底座层的升级文件为源码目录时不替换)。
	 */
	public void initTargetGOTModel() throws Exception {
		// The copy is deleted in finally once the model is built, whether or not parsing succeeds.
		File root = packageCopy();
		try {
			// Files are placed in the order layers, applications, plugins, extensions; a later
			// file with the same target path overwrites an earlier one.
			for (File file : Stream.of(layerFiles, solutionFiles, solutionPluginFiles, solutionExtensionFiles)
					.flatMap(List::stream).collect(Collectors.toList())) {
				placePackage(root, file);
			}
			targetGOT = new GOTModel(root);
		} finally {
			FileUtils.deleteDirectory(root);
		}
	}

	/**
	 * 原始目标模型：安装中的各包。
	 */
	public void initGOTModel(IProgressMonitor monitor) {
		monitor.subTask("正在加载原始模型");
		try {
			// The same package copy as the upgrade model but with no upgrade files placed, giving
			// the installed package baseline for the three-way comparison.
			File root = packageCopy();
			try {
				originalTargetGOT = new GOTModel(root);
			} finally {
				FileUtils.deleteDirectory(root);
			}
		} catch (IOException e) {
			// An IOException from copying or deleting is rethrown unchecked, and monitor.worked is
			// then skipped.
			throw new RuntimeException("解析原始模型错误", e);
		}
		monitor.worked(1);
	}

	/**
	 * 当前模型中范围内(无命名空间，或命名空间在scopeIds中)实体的失效引用。
	 */
	public List<RelationError> checkSourceRelation(List<String> scopeIds) {
		// Reads the sourceGOT field directly, so the current model must be loaded first; an entity
		// without a namespace is always in scope.
		return checkRelation(sourceGOT, entity -> {
			String namespace = GOTDom4jUtils.getNamespaceById(entity.getId());
			return namespace == null || scopeIds.contains(namespace);
		}, null);
	}

	/**
	 * 升级模型中的失效引用；升级后仍然保留的当前层实体(源码部署)也可被引用。
	 */
	public List<RelationError> checkTargetRelation() {
		// currentGOT() loads the current model if needed; passing it lets a reference to a
		// source-deployed current entity count as resolved.
		return checkRelation(targetGOT, entity -> true, currentGOT());
	}

	/**
	 * 当前模型的数据字典，用于数据库结构校验(底座实体全在其内，应用、插件的实体按scopeIds)。
	 */
	public Datadictionary getDatadictionary(Map<String, PedestalLayerInfo> pedestalInfos, List<String> scopeIds) {
		return MergeDatabaseUtil.castGotModelToDictionary(sourceGOT, scopeIds);
	}

	/**
	 * 逐类型分析，每个有差异的实体报告一个结果元素；出错时以异常结束进度。
	 */
	public void analysis(ProgressMonitor monitor) throws VTDException, IOException {
		// The analysers are built on each call from the three model fields.
		List<Analysis> analyses = Arrays.asList(new EnumAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new DataTypeAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new TableAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new FormAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new MenuItemAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new MenuAnalysis(sourceGOT, targetGOT, originalTargetGOT),
				new ClassAnalysis(sourceGOT, targetGOT, originalTargetGOT));
		// The total is the entity count of every type in both the current and upgrade models, e.g.
		// 120 plus 130 gives 250 units.
		int totalWork = 0;
		for (EntityType entityType : EntityType.values()) {
			totalWork += sourceGOT.getEntitys(entityType).size() + targetGOT.getEntitys(entityType).size();
		}
		monitor.beginTask(totalWork);
		monitor.setTaskName("【4/4】正在进行内容分析");
		try {
			// Analysers run in the listed order, enums and data types before tables and forms. A
			// RuntimeException stops the rest and ends the monitor with that error instead of
			// propagating; a VTDException or IOException propagates without done being called.
			for (Analysis analysis : analyses) {
				analysis.analysis(monitor);
			}
		} catch (RuntimeException e) {
			log.error("升级内容分析错误", e);
			monitor.done(e);
			return;
		}
		monitor.done(null);
	}

	/**
	 * 确认升级：按修正方案(GOT下各类型分组元素中的实体结果)修正当前层的实体，检查数据冲突，把升级文件与修正后的实体写入
	 * layersRoot，在LayerProject中重命名Java代码，修改数据库结构，最后重新加载设计器的模型。结果由monitor.done报告。
	 */
	public void modifys(Window parentWindow, File layersRoot, Map<String, PedestalLayerInfo> pedestalInfos,
			Map<String, SolutionLayerInfo> solutionInfos, Element entityModifys, ProgressMonitor monitor) {
		try {
			// Scope is the id of every application whose isOnline is non-null, plus the ids of all
			// its plugins whatever their own isOnline.
			List<String> scopeIds = solutionInfos.values().stream().filter(s -> s.isOnline() != null)
					.flatMap(s -> Stream.concat(Stream.of(s.getSolutionId()),
							s.getPluginInfos().stream().map(SolutionPluginInfo::getPluginId)))
					.collect(Collectors.toList());
			// Taken before any fix changes sourceGOT, so it describes the structure before the
			// upgrade.
			Datadictionary sourceDictionary = MergeDatabaseUtil.castGotModelToDictionary(sourceGOT, scopeIds);
			// One unit per element with an Item child in the plan, plus four for the conflict
			// check, writing, renaming and database steps.
			monitor.beginTask(entityModifys.selectNodes("//Item/..").size() + 4);

			monitor.setTaskName("正在修正实体");
			// Menu has no renamer; the other types are renamed in this order.
			Map<EntityType, BaseRename> renames = new LinkedHashMap<>();
			renames.put(EntityType.Enum, new EnumRename());
			renames.put(EntityType.DataType, new DataTypeRename());
			renames.put(EntityType.Table, new TableRename());
			renames.put(EntityType.Form, new FormRename());
			renames.put(EntityType.MenuItem, new MenuItemRename());
			renames.put(EntityType.Class, new ClassRename());
			Map<EntityType, Modify> modifies = new LinkedHashMap<>();
			modifies.put(EntityType.Enum, new EnumModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.DataType, new DataTypeModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.Table, new TableModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.Form, new FormModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.MenuItem, new MenuItemModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.Menu, new MenuModify(sourceGOT, targetGOT, originalTargetGOT));
			modifies.put(EntityType.Class, new ClassModify(sourceGOT, targetGOT, originalTargetGOT));
			// 重命名在修正改掉当前模型中的名称之前收集
			renames.forEach((entityType, rename) -> rename.init(scheme(entityModifys, entityType), sourceGOT, targetGOT));
			// Fixes run in map order from Enum to Class, each given its type's group element,
			// which is null when the plan has no such group.
			modifies.forEach((entityType, modify) -> modify.modify(scheme(entityModifys, entityType), monitor));

			monitor.worked(1, "正在校验数据冲突");
			Datadictionary targetDictionary;
			// The trial write goes to a scratch copy of layersRoot, so a data conflict stops the
			// upgrade before the real directory is touched; the copy is deleted in finally.
			File checkRoot = FileUtils.mkTempDir();
			try {
				org.apache.commons.io.FileUtils.copyDirectory(layersRoot, checkRoot);
				writeUpgrade(checkRoot, pedestalInfos, solutionInfos);
				// Read from the written copy, so it reflects the upgrade files and the fixed
				// source-deployed entities together.
				targetDictionary = MergeDatabaseUtil.castGotModelToDictionary(new GOTModel(checkRoot), scopeIds);
			} finally {
				FileUtils.deleteDirectory(checkRoot);
			}
			Map<String, String> dataConflicts = MergeDatabaseUtil.validateDataConflict(sourceDictionary,
					targetDictionary, scopeIds);
			if (!dataConflicts.isEmpty()) {
				// syncExec runs the dialog on the UI thread and blocks this thread until it
				// closes; with no window the conflict is reported only through the exception.
				if (parentWindow != null) {
					parentWindow.getShell().getDisplay()
							.syncExec(() -> new DatabaseConflictDialog(parentWindow, dataConflicts).open());
				}
				// Throwing here skips writing, renaming and the database step; the catch below
				// ends the monitor with this error.
				throw new RuntimeException("数据库中已有数据与升级后的结构冲突：" + dataConflicts);
			}

			monitor.worked(1, "正在写入升级文件");
			writeUpgrade(layersRoot, pedestalInfos, solutionInfos);

			monitor.worked(1, "正在重命名Java代码");
			// Java renames run only after the upgrade files are written, using the names gathered
			// before the fixes.
			renames.values().forEach(BaseRename::modify);

			monitor.worked(1, "正在修改数据库结构");
			// SQL is built only for tables found to differ between the two dictionaries; each
			// returned statement is logged.
			Set<String> tableIds = MergeDatabaseUtil.compareGotDatabase(sourceDictionary, targetDictionary);
			for (String sql : MergeDatabaseUtil.modifyDatabase(tableIds, sourceDictionary, targetDictionary)) {
				log.info(sql);
			}

			// Reinitialises the designer's GOT manager so it reads the updated layers.
			ObjectContainer.getInstance(GOTManager.class).initialize();
			monitor.done(null);
		} catch (Throwable e) {
			log.error("层链升级错误", e);
			monitor.done(e);
		}
	}

	/** 修正方案中某类型的分组元素(如Tables) */
	private static Element scheme(Element entityModifys, EntityType entityType) {
		// getEntityTypeXPath selects the group relative to entityModifys; dom4j returns null when
		// there is none.
		return (Element) entityModifys.selectSingleNode(entityType.getEntityTypeXPath());
	}

	public GOTEntity getSourceEntity(EntityType entityType, String entityId) {
		// The null checks let callers ask before a model is loaded.
		return sourceGOT == null ? null : sourceGOT.getEntityById(entityType, entityId);
	}

	public GOTEntity getTargetEntity(EntityType entityType, String entityId) {
		return targetGOT == null ? null : targetGOT.getEntityById(entityType, entityId);
	}

	public Map<String, GOTEntity> getSourceEntitys(EntityType entityType) {
		return sourceGOT == null ? null : sourceGOT.getEntitys(entityType);
	}

	/**
	 * 实体在各层的Java代码(LayerProject中表、类、表单及其数据源的类)。代码以当前模型的名称存放，升级一侧按id取当前
	 * 实体的名称找代码文件、以升级后的名称命名，改名随升级进行；升级包带有该版本的代码(包内src/下)时取包内的。
	 */
	public List<LayerJavaCode> getEntityJavaContent(GOTEntity entity, boolean isSource) {
		EntityType entityType = entity.getEntityType();
		// On the upgrade side the current entity with the same id supplies the names of files on
		// disk; an entity with no current match uses its own. Example: current name a.b.Cust and
		// upgrade name a.b.Customer read tables/Cust.java and label it Customer.
		GOTEntity current = isSource ? entity : sourceGOT.getEntityById(entityType, entity.getId());
		if (current == null) {
			current = entity;
		}
		String name = simpleName(current.getName());
		String newName = simpleName(entity.getName());
		File sourceDir = DravedorEnvironment.get().getSourceDir();
		List<LayerJavaCode> codes = new ArrayList<>();
		try {
			for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
				String layerName = layer.getLayerName();
				String namespace = GOTDom4jUtils.getNamespaceById(entity.getId());
				// app, plg and ext use the entity's namespace, e.g. namespace ns in layer app
				// gives ns.layers.app; other layers, or a null namespace, give dravedor.erp.layers
				// plus the layer name.
				String javaPackage = Arrays.asList("app", "plg", "ext").contains(layerName) && namespace != null
						? namespace + ".layers." + layerName
						: "dravedor.erp.layers." + layerName;
				String path = javaPackage.replace('.', '/');
				File dir = new File(sourceDir, path);
				// A null upgradePath means the current side never looks inside upgrade packages.
				String upgradePath = isSource ? null : path;
				// Both sides take the deployment mode from the current model and the current
				// entity.
				LayerDeploymentMode mode = sourceGOT.isSourceDeployment(layerName, current, null)
						? LayerDeploymentMode.Source
						: LayerDeploymentMode.Package;
				// Only tables, classes and forms have code here; other entity types yield an empty
				// list.
				if (entityType == EntityType.Table) {
					addJavaCode(codes, layerName, mode, JavaType.Table, newName, new File(dir, "tables/" + name + ".java"),
							upgradePath, "tables/" + newName + ".java");
				} else if (entityType == EntityType.Class) {
					addJavaCode(codes, layerName, mode, JavaType.Class, newName, new File(dir, "classes/" + name + ".java"),
							upgradePath, "classes/" + newName + ".java");
				} else if (entityType == EntityType.Form) {
					File formDir = new File(dir, "forms/" + name);
					addJavaCode(codes, layerName, mode, JavaType.Form, newName, new File(formDir, "Form_" + name + ".java"),
							upgradePath, String.format("forms/%s/Form_%s.java", newName, newName));
					// Data sources come from the entity being shown; the local file name uses the
					// current data source with the same id when there is one, and the package file
					// name uses the shown data source's name.
					for (GOTNode dataSource : entity.selectNodes("./FormDataSources/FormDataSource")) {
						GOTNode currentDataSource = current.getChildNode(dataSource.getId());
						String dataSourceName = currentDataSource == null ? dataSource.getName()
								: currentDataSource.getName();
						addJavaCode(codes, layerName, mode, JavaType.DataSource, dataSource.getName(), new File(formDir,
								String.format("Form_%s_DataSource_%s.java", name, dataSourceName)), upgradePath,
								String.format("forms/%s/Form_%s_DataSource_%s.java", newName, newName, dataSource.getName()));
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(String.format("读取实体【%s】的Java代码错误", entity.getId()), e);
		}
		return codes;
	}

	/**
	 * 一个Java类的代码：升级一侧(upgradePath为其包的路径)先找升级包内的src/upgradePath/file，再找LayerProject中的。
	 */
	private void addJavaCode(List<LayerJavaCode> codes, String layerName, LayerDeploymentMode mode,
			JavaType javaType, String simpleName, File file, String upgradePath, String upgradeFile) throws IOException {
		// Example: upgradePath dravedor/erp/layers/app with tables/T.java gives entry
		// src/dravedor/erp/layers/app/tables/T.java. Package code wins over the local file, and
		// when neither exists nothing is added.
		String content = upgradePath == null ? null : upgradeJava("src/" + upgradePath + "/" + upgradeFile);
		if (content == null && !file.isFile()) {
			return;
		}
		LayerJavaCode code = new LayerJavaCode();
		code.setLayerName(layerName);
		code.setDeploymentMode(mode);
		code.setJavaType(javaType);
		code.setSimpleName(simpleName);
		code.setContent(content != null ? content : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		codes.add(code);
	}

	/** 升级文件(包)中的一个Java文件，没有时为null */
	private String upgradeJava(String entryName) throws IOException {
		// Directories in the upgrade lists are skipped; packages are opened in list order and the
		// first one holding the entry wins.
		for (File file : Stream.of(layerFiles, solutionFiles, solutionPluginFiles, solutionExtensionFiles)
				.flatMap(List::stream).filter(File::isFile).collect(Collectors.toList())) {
			try (ZipFile zip = new ZipFile(file)) {
				ZipEntry entry = zip.getEntry(entryName);
				if (entry != null) {
					try (InputStream in = zip.getInputStream(entry)) {
						return new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Text after the last dot; a name without dots is returned whole, since lastIndexOf gives -1.
	 */
	private static String simpleName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** 当前模型，未加载时加载 */
	private synchronized GOTModel currentGOT() {
		// synchronized on this service, so concurrent callers build the model only once.
		if (sourceGOT == null) {
			sourceGOT = new GOTModel(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot());
		}
		return sourceGOT;
	}

	/**
	 * 属性引用检查：refentityid引用的实体(及refinnerid引用的内部节点)、innerid引用的本实体内部节点须存在；
	 * current不为空时，其中源码部署的实体也可被引用。
	 */
	private static List<RelationError> checkRelation(GOTModel model, Predicate<GOTEntity> scope, GOTModel current) {
		List<RelationError> errors = new ArrayList<>();
		for (EntityType entityType : EntityType.values()) {
			for (GOTEntity entity : model.getEntitys(entityType).values()) {
				// Entities outside the scope are not checked, but they can still be the target of
				// a reference.
				if (!scope.test(entity)) {
					continue;
				}
				try {
					// Selects every property anywhere in the entity with a refentityid or innerid
					// attribute.
					for (GOTProperty property : entity.selectPropertys("//Property[@refentityid or @innerid]")) {
						String refEntityId = property.getRefEntityId();
						String refInnerId = property.getRefInnerId();
						String innerId = property.getInnerId();
						if (StringUtils.isNotBlank(refEntityId)) {
							// The same id may match entities of several types, or in both models,
							// so an inner-node error is raised only when none of them holds the
							// node.
							List<GOTEntity> refEntitys = findEntitys(model, refEntityId, current);
							if (refEntitys.isEmpty()) {
								errors.add(new RelationError(property,
										String.format("引用的实体【%s %s】不存在", refEntityId, property.getValue())));
							} else if (StringUtils.isNotBlank(refInnerId)
									&& refEntitys.stream().allMatch(e -> e.getChildNode(refInnerId) == null)) {
								errors.add(new RelationError(property, String.format("引用的实体【%s】中不存在内部节点【%s %s】",
										refEntityId, refInnerId, property.getValue())));
							}
						}
						// innerid is checked only inside the entity that owns the property.
						if (StringUtils.isNotBlank(innerId) && entity.getChildNode(innerId) == null) {
							errors.add(new RelationError(property,
									String.format("引用的内部节点【%s %s】不存在", innerId, property.getValue())));
						}
					}
				} catch (VTDException e) {
					throw new RuntimeException(String.format("检查实体【%s】的引用错误", entity.getId()), e);
				}
			}
		}
		return errors;
	}

	private static List<GOTEntity> findEntitys(GOTModel model, String entityId, GOTModel current) {
		List<GOTEntity> entitys = new ArrayList<>();
		for (EntityType entityType : EntityType.values()) {
			GOTEntity entity = model.getEntityById(entityType, entityId);
			if (entity != null) {
				entitys.add(entity);
			}
			entity = current == null ? null : current.getEntityById(entityType, entityId);
			// From the current model only source-deployed entities count, judged by the entity's
			// modified layer.
			if (entity != null && current.isSourceDeployment(entity.getModifiedLayer(), entity, null)) {
				entitys.add(entity);
			}
		}
		return entitys;
	}

	/**
	 * 安装的layers目录的临时副本，只含各包：源码部署的底座层只留层头Layer.xml，源码部署的应用、插件、扩展不要。
	 */
	private static File packageCopy() throws IOException {
		// The caller owns the temporary directory and must delete it.
		File root = FileUtils.mkTempDir();
		copyPackages(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), root);
		return root;
	}

	private static void copyPackages(File from, File to) throws IOException {
		File[] files = from.listFiles();
		// listFiles returns null when from is not a readable directory, which is treated as empty.
		for (File file : files == null ? new File[0] : files) {
			File target = new File(to, file.getName());
			if (file.isFile()) {
				// At each level only package files are copied, e.g. layer_x.lyr or sales.app;
				// other loose files are dropped.
				if (file.getName().matches(".*\\.(lyr|app|plugin|ext)")) {
					FileUtils.copyFile(file, target);
				}
			} else if (new File(file, "Layer.xml").isFile()) {
				FileUtils.copyFile(new File(file, "Layer.xml"), new File(target, "Layer.xml"));
			} else if (HEADERS.stream().noneMatch(header -> new File(file, header).isFile())) {
				copyPackages(file, target);
			}
		}
	}

	/**
	 * 把升级文件放到layers目录中它的位置上；源码目录(源码部署的底座层)不替换。
	 */
	private static void placePackage(File layersRoot, File file) throws IOException {
		// A directory, a base layer given as a source folder, is left as installed.
		if (file.isDirectory()) {
			return;
		}
		String name = file.getName();
		// Layer packages go directly under layersRoot, .app under app/, .ext under ext/, and a
		// plugin under plg/ plus the solutionName read from ApplicationPlugin.xml in the unzipped
		// package, e.g. x.plugin of solution S goes to plg/S/x.plugin.
		File target = new File(layersRoot, name);
		if (name.endsWith(".app")) {
			target = new File(layersRoot, "app/" + name);
		} else if (name.endsWith(".ext")) {
			target = new File(layersRoot, "ext/" + name);
		} else if (name.endsWith(".plugin")) {
			File dir = FileUtils.mkTempDir();
			try {
				ZipUtil.unZipFiles(file.getPath(), dir.getPath());
				String solutionName = FileUtils.readFileToDocument(new File(dir, "ApplicationPlugin.xml"))
						.getRootElement().elementText("solutionName");
				target = new File(layersRoot, String.format("plg/%s/%s", solutionName, name));
			} finally {
				FileUtils.deleteDirectory(dir);
			}
		}
		FileUtils.copyFile(file, target);
	}

	/**
	 * 把升级文件(包部署的底座层、应用、插件)放到layersRoot中，把修正过的源码部署层实体写回其文件。
	 */
	private void writeUpgrade(File layersRoot, Map<String, PedestalLayerInfo> pedestalInfos,
			Map<String, SolutionLayerInfo> solutionInfos) throws IOException {
		// Only entries with non-null isOnline and package deployment get their target-version file
		// copied over the base file; source-deployed ones keep their directory contents.
		for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
			if (pedestalInfo.isOnline() != null && pedestalInfo.getDeploymentMode() == LayerDeploymentMode.Package) {
				FileUtils.copyFile(pedestalInfo.getUpdateFile(pedestalInfo.getTargetVersion()),
						pedestalInfo.getBaseFile(layersRoot));
			}
		}
		for (SolutionLayerInfo solutionInfo : solutionInfos.values()) {
			if (solutionInfo.isOnline() != null && solutionInfo.getDeploymentMode() == SolutionDeploymentMode.Package) {
				FileUtils.copyFile(solutionInfo.getUpdateFile(solutionInfo.getTargetVersion()),
						solutionInfo.getBaseFile(layersRoot));
			}
			for (SolutionPluginInfo pluginInfo : solutionInfo.getPluginInfos()) {
				if (pluginInfo.isOnline() != null
						&& pluginInfo.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
					FileUtils.copyFile(pluginInfo.getUpdateFile(pluginInfo.getTargetVersion()),
							pluginInfo.getBaseFile(layersRoot));
				}
			}
		}
		// Every changed entity whose modified layer is source-deployed is then written back to its
		// XML file in that layer's directory under layersRoot.
		for (EntityType entityType : EntityType.values()) {
			for (GOTEntity entity : sourceGOT.getEntitys(entityType).values()) {
				if (entity.hasModify() && sourceGOT.isSourceDeployment(entity.getModifiedLayer(), entity, null)) {
					File file = findEntityFile(new File(layersRoot, entity.getModifiedLayer()), entityType,
							entity.getId());
					// Overwrites the found file with a UTF-8 XML declaration followed by the
					// entity's XML.
					Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + entity.asXML())
							.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** 层目录中实体的XML文件 */
	private static File findEntityFile(File layerDir, EntityType entityType, String entityId) throws IOException {
		// Parses each .xml file under the layer directory until one has a root element named after
		// the entity type and an id attribute equal to entityId; none found gives IOException, and
		// try-with-resources closes the walk.
		try (Stream<Path> files = Files.walk(layerDir.toPath())) {
			return files.map(Path::toFile).filter(f -> f.getName().endsWith(".xml")).filter(f -> {
				Element root = FileUtils.readFileToDocument(f).getRootElement();
				return root.getName().equals(entityType.name()) && entityId.equals(root.attributeValue("id"));
			}).findFirst().orElseThrow(() -> new IOException(String.format("未找到实体【%s】的文件", entityId)));
		}
	}
}
