/*
 * Checks a GOT entity in one of two modes fixed at construction. Validate runs four resolver
 * validators over the entity and over each descendant last modified in the current layer. Adjust
 * runs one modify validator over the entity and recursively over its child nodes. Messages from
 * every validator are collected into one ValidateResult, and an Adjust pass with any message
 * writes the entity back through GotXmlDto and restores its form on the SWT UI thread.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * GOT文件校验相关方法
 * 
 */
public class EntityValidateService {
	
	private GOTEntity entity;
	
	public enum MergeMatching {
		Validate,Adjust
	}
	
	/**
	 * Read once when the service is built, so a layer switch afterwards is not seen by this
	 * instance.
	 */
	private String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
	
	private static Logger log = Logger.getLogger(EntityValidateService.class);
	
	private ResolverValidator promtoValidate;

	private ResolverValidator attrMatchValidate;

	private ResolverValidator sequenceValidate;

	private ResolverValidator valueValidate;

	private ResolverValidator modifyValidate;

	private MergeMatching type;

	/**
	 * Only the validators for the chosen mode are created and the others stay null, so doValidate
	 * and doAdjust must only be reached for the matching mode.
	 */
	public EntityValidateService(GOTEntity entity,MergeMatching type) {
		this.entity = entity;
		this.type = type;
		if (MergeMatching.Validate.equals(type)) {
			this.promtoValidate = new ResolverValidatorPrompt(entity);
			this.attrMatchValidate = new ResolverValidatorAttrMatch(entity);
			this.sequenceValidate = new ResolverValidatorSequence(entity);
			this.valueValidate = new ResolverValidatorValue(entity);
		} else if (MergeMatching.Adjust.equals(type)) {
			this.modifyValidate = new ResolverValidatorModify(entity);
		}
	}

	public ValidateResult validateResolver() {
		ValidateResult result = new ValidateResult(entity);
		try {
			// The entity itself is validated whatever layer changed it; only its descendants are
			// filtered by layer.
			if (MergeMatching.Validate.equals(type)) {
				result.addResult(doValidate(entity));
				List<GOTNode> childItems = getAllChildNodes();
				for (GOTNode gotNode : childItems) {
					result.addResult(doValidate(gotNode));
				}
				return result;
			} else if (MergeMatching.Adjust.equals(type)) {
				result.addResult(doAdjust(entity));
				// The UI is only refreshed when the adjust pass reported at least one message.
				if (!result.getResults().isEmpty()) {
					restoreUI();
				}
			}
		} catch (Exception e) {
			log.error("节点校验异常",e);
		}
		return result;
	}

	private void restoreUI() {
		GotXmlDto.getInstance().updateEntityElement(entity);
		String entityId = entity.getId();
		// syncExec blocks until the restore has run on the display thread, so it completes before
		// validateResolver returns.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				FormDataSyn.restore(entityId);
			}
		});
	}

	/**
	 * 获取所有的子节点(当前图层修改)
	 */
	private List<GOTNode> getAllChildNodes() throws VTDException {
		List<GOTNode> childNodes  = entity.getChildNodeBFS(true);
		return childNodes.stream().filter(c ->c.getModifiedLayer().equals(currentLayer)).collect(Collectors.toList());
	}
	
	private List<String> doValidate(GOTNode item) throws NavException, VTDException {
		List<String> result = new ArrayList<String>();
		result.addAll(promtoValidate.validateResolver(item));
		result.addAll(attrMatchValidate.validateResolver(item));
		result.addAll(sequenceValidate.validateResolver(item));
		result.addAll(valueValidate.validateResolver(item));
		return result;
	}

	private List<String> doAdjust(GOTNode item) throws NavException, VTDException {
		List<String> result = new ArrayList<String>();
		result.addAll(modifyValidate.validateResolver(item));
		// Each child is looked up again through the entity by its XPath before recursing, and each
		// recursive call repeats this for that node's own children.
		List<String> paths = item.getChildNodeBFS(false).stream().map(g -> g.getEntityXPath()).collect(Collectors.toList());
		for (String path : paths) {
			GOTNode gotNode = item.getEntity().selectSingleNode(path);
			result.addAll(doAdjust(gotNode));
		}
		return result;
	}		
}
