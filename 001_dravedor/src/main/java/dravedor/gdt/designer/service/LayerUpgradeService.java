// SKELETON
package dravedor.gdt.designer.service;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.utils.LayerJavaCode;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SolutionLayerInfo;

import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;

/**
 * 层链升级：由升级包建立当前和升级后的GOT模型，检查引用，分析差异，执行修正。
 */
public class LayerUpgradeService {

	public LayerUpgradeService() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setLayerFiles(List<File> layerFiles) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setSolutionFiles(List<File> solutionFiles) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setSolutionPluginFiles(List<File> solutionPluginFiles) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setSolutionExtensionFiles(List<File> solutionExtensionFiles) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void initSourceGOTModel() throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void initTargetGOTModel() throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void initGOTModel(IProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<RelationError> checkSourceRelation(List<String> scopeIds) {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<RelationError> checkTargetRelation() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Datadictionary getDatadictionary(Map<String, PedestalLayerInfo> pedestalInfos, List<String> scopeIds) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void analysis(ProgressMonitor monitor) throws VTDException, IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	public void modifys(Window parentWindow, File backupLayersRoot, Map<String, PedestalLayerInfo> pedestalInfos, Map<String, SolutionLayerInfo> solutionInfos, Element entityModifys, ProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	public GOTEntity getSourceEntity(EntityType entityType, String entityId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public GOTEntity getTargetEntity(EntityType entityType, String entityId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Map<String, GOTEntity> getSourceEntitys(EntityType entityType) {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<LayerJavaCode> getEntityJavaContent(GOTEntity entity, boolean isSource) {
		throw new UnsupportedOperationException("skeleton");
	}
}
