/*
 * Compares a source and a target version of one GOT entity, collects the renames between them, and
 * looks up the Java code attached to each side. The constructor adds a RenameNode when the
 * entity's simple name differs. For forms, it also adds one for each data source whose id is found
 * in the target under a different name. Callers then pass in the source and target LayerJavaCode
 * lists through the setters. getAllCodes, getSourceMethods and getTargetMethods read those lists,
 * so they return empty results until the setters have been called. A null target marks the entity
 * as deleted.
 */
package dravedor.gdt.designer.utils;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.LayerJavaCode.JavaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EntityMethods {
	private GOTEntity sourceEntity;
	private GOTEntity targetEntity;

	private List<LayerJavaCode> sourceJavaCodes;
	private List<LayerJavaCode> targetJavaCodes;
	private EntityType entityType;
	private List<RenameNode> renameNodes = new ArrayList<RenameNode>();

	public EntityMethods(GOTEntity sourceEntity, GOTEntity targetEntity, EntityType entityType) {
		this.sourceEntity = sourceEntity;
		this.targetEntity = targetEntity;
		sourceJavaCodes = new ArrayList<LayerJavaCode>();
		targetJavaCodes = new ArrayList<LayerJavaCode>();
		this.entityType = entityType;
		// Rename detection needs both entities, so with either one null the rename list stays
		// empty; a null target is also what isDeleteEntity reports as a deletion.
		if (targetEntity == null || sourceEntity == null) {
			return;
		}
		if (!sourceEntity.getName().equals(targetEntity.getName())) {
			JavaType javaType = null;
			// Entity types other than Table, Class or Form leave javaType null, so the RenameNode
			// records a null type.
			if (entityType == EntityType.Table) {
				javaType = JavaType.Table;
			} else if (entityType == EntityType.Class) {
				javaType = JavaType.Class;
			} else if (entityType == EntityType.Form) {
				javaType = JavaType.Form;
			}
			String sourceName = sourceEntity.getName();
			String targetName = targetEntity.getName();
			// Only the part after the last dot is kept, e.g. "a.b.CustTable" becomes "CustTable",
			// so the rename holds simple names.
			if (sourceName.contains(".")) {
				sourceName = sourceName.substring(sourceName.lastIndexOf(".") + 1);
			}
			if (targetName.contains(".")) {
				targetName = targetName.substring(targetName.lastIndexOf(".") + 1);
			}
			renameNodes.add(new RenameNode(sourceName, targetName, javaType));
		}
		if (entityType == EntityType.Form) {
			// Data sources are paired by id rather than by name, so a data source renamed in the
			// target is still matched to its source.
			List<GOTNode> formDataSources = sourceEntity.selectNodes("./FormDataSources/FormDataSource");
			for (GOTNode formDataSource : formDataSources) {
				String id = formDataSource.getId();
				GOTNode targetFormDataSource;
				try {
					targetFormDataSource = targetEntity
							.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", id));
				} catch (VTDException e) {
					// VTDException is checked, so it is wrapped to keep it out of the
					// constructor's signature.
					throw new RuntimeException(e);
				}
				// A data source with no match by id in the target produces no rename.
				if (targetFormDataSource != null && !targetFormDataSource.getName().equals(formDataSource.getName())) {
					String sourceName = formDataSource.getName();
					String targetName = targetFormDataSource.getName();
					if (sourceName.contains(".")) {
						sourceName = sourceName.substring(sourceName.lastIndexOf(".") + 1);
					}
					if (targetName.contains(".")) {
						targetName = targetName.substring(targetName.lastIndexOf(".") + 1);
					}
					renameNodes.add(new RenameNode(sourceName, targetName, JavaType.DataSource));
				}
			}
		}
	}

	public boolean isDeleteEntity() {
		if (targetEntity == null) {
			return true;
		}
		return false;
	}

	public List<RenameNode> getRenameNodes() {
		return renameNodes;
	}

	public void setSourceJavaCodes(List<LayerJavaCode> sourceJavaCodes) {
		this.sourceJavaCodes = sourceJavaCodes;
	}

	public void setTargetJavaCodes(List<LayerJavaCode> targetJavaCodes) {
		this.targetJavaCodes = targetJavaCodes;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	private List<String> getTargetJavaCodes(JavaType javaType) {
		List<String> list = targetJavaCodes.stream().filter(c -> javaType == c.getJavaType())
				.map(c -> c.getSimpleName()).collect(Collectors.toList());
		return list;
	}

	private List<String> getSourceJavaCodes(JavaType javaType) {
		List<String> list = sourceJavaCodes.stream().filter(c -> javaType == c.getJavaType())
				.map(c -> c.getSimpleName()).collect(Collectors.toList());
		return list;
	}

	/**
	 * Merges the simple names from both sides, drops duplicates and sorts them ascending, e.g.
	 * target [B, A] and source [A, C] give [A, B, C].
	 */
	public List<String> getAllCodes(JavaType javaType) {
		List<String> codes = getTargetJavaCodes(javaType);
		codes.addAll(getSourceJavaCodes(javaType));
		return codes.stream().distinct().sorted((o1, o2) -> {
			return o1.compareTo(o2);
		}).collect(Collectors.toList());
	}

	private List<LayerJavaCode> getSourceJavaCode(String simpleName, JavaType javaType) {
		return this.sourceJavaCodes.stream()
				.filter(c -> simpleName.equals(c.getSimpleName()) && javaType == c.getJavaType())
				.collect(Collectors.toList());
	}

	private List<LayerJavaCode> getTargetJavaCode(String simpleName, JavaType javaType) {
		return this.targetJavaCodes.stream()
				.filter(c -> simpleName.equals(c.getSimpleName()) && javaType == c.getJavaType())
				.collect(Collectors.toList());
	}

	/**
	 * Collects the methods of every source code entry with this name and type and groups them by
	 * signature, so overloads stay apart while one signature seen in several layers ends up in a
	 * single list.
	 */
	public Map<String, List<LayerJavaMethod>> getSourceMethods(String simpleName, JavaType javaType) {
		Map<String, List<LayerJavaMethod>> sourceMethods = getSourceJavaCode(simpleName, javaType).stream()
				.flatMap(s -> s.getLayerJavaMethods().stream())
				.collect(Collectors.groupingBy(LayerJavaMethod::getSignature));
		return sourceMethods;
	}

	public Map<String, List<LayerJavaMethod>> getTargetMethods(String simpleName, JavaType javaType) {
		Map<String, List<LayerJavaMethod>> targetMethods = getTargetJavaCode(simpleName, javaType).stream()
				.flatMap(s -> s.getLayerJavaMethods().stream())
				.collect(Collectors.groupingBy(LayerJavaMethod::getSignature));
		return targetMethods;
	}
}
