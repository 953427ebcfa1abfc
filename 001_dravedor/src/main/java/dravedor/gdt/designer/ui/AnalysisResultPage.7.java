package dravedor.gdt.designer.ui;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.BackupService;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.LayerChainConfig;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.osgi.JDTService;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.util.ComposeIMG;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AnalysisResultPage {
	
	private Shell shell;
	private static Logger log=Logger.getLogger(AnalysisResultPage.class);
	private Tree gotTree;
	private boolean analysis_Finish=false;
	private boolean upgrade_Succeed=false;
	private Button button_ExportExcel;
	private Button button_Upgrade;
	
	/**
	 * 用于升级
	 */
	private LayerUpgradeService upgradeService=new LayerUpgradeService();;
	
	private static Image addImage;
	private static Image deleteImage;
	private static Image difImage;
	private static Image promoteImage;
	
	private List<Element> analysisResult_Cache=new ArrayList<>();
	
	/**
	 * Returns an empty string when the upgrade may proceed, otherwise a message to show. Any
	 * failure while reading the config or connecting is reported as a missing database connection.
	 */
	private String checkEnvironment()
	{
		Database db=null;
		try{
			File containerDir = ((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir();
			File dataAreaFile=new File(containerDir,"/WEB-INF/config/DataArea.xml");
			String devDataArea= FileUtils.readFileToDocument(dataAreaFile).getRootElement().selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
			
			// The dev data area name read above selects the per-area file, e.g. "dev" loads
			// dataArea.dev.xml.
			dataAreaFile=new File(containerDir,String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
			Element dataAreaConfigurationElement=FileUtils.readFileToDocument(dataAreaFile).getRootElement();
			Element sessionFactoryElement=(Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
			
			String jdbcUrl= sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.url")).getText();
			String jdbcUsername=sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.username")).getText();
			String jdbcPassword=sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.password")).getText();
			
			db=DatabaseFactory.createDatabase(jdbcUrl,jdbcUsername,jdbcPassword,DesignerServer.db_ignoreRegexs);
			
			// The connection is opened only to prove it can be made.
			db.close();
		}
		catch(Exception e)
		{
			return "未能获取到数据库连接";
		}
		
		try {
			JDTService server = JDTHandler.getServer();
			
			if(server.isLayerProjectHasCompileError())
			{
				return "LayerProject项目存在编译报错，清先解决编译报错，再进行层链升级";
			}
		} catch (Exception e) {
			// A failure in the compile check itself does not block the upgrade.
			return "";
		}
		
		return "";
	}
	
	
	/**
	 * 构建GOT树
	 */
	private void buildGOTTree() {
		gotTree.removeAll();
		
		Element emptyGOTElement=newEmptyGOTElement();
		initGOTTree(emptyGOTElement,null);
		// Expands the root and the Dictionary node.
		gotTree.getItem(0).setExpanded(true);
		gotTree.getItem(0).getItem(0).setExpanded(true);
		
		List<String> pedestals=Arrays.asList(new String[]	{
				"sys",
				"obj",
				"iny",
				"ent"
		});
		
		
		List<SolutionLayerInfo> solutions = layerChainConfig.getSolutions();
		List<String> solutionIds = solutions.stream().map(s->s.getSolutionId()).collect(Collectors.toList());
		List<String> pluginIds = solutions.stream().flatMap(s->s.getPluginInfos().stream()).map(p->p.getPluginId()).collect(Collectors.toList());
		
		//按实体类型对分析结果分组
		Map<EntityType, List<Element>> modifyInfos = analysisResult_Cache.stream().collect(Collectors.groupingBy(e->EntityType.valueOf(e.getName())));
		for(EntityType entityType:EntityType.values()) {
			List<Element> modifyInfo = new ArrayList<>();
			Collection<GOTEntity> sourceEntitys = new ArrayList<>();
			Map<String, GOTEntity> allEntitys = upgradeService.getSourceEntitys(entityType);
			// Unchanged source entities are listed only in the "show same" view, when neither the
			// conflict filter nor the promote filter is on.
			if(layerChainConfig.isShowSame()
	    			&& !layerChainConfig.isShowConflict()
	    			&& !layerChainConfig.isShowPromote()
	    			&& allEntitys!=null)
			{
				sourceEntitys = allEntitys.values();
			}
			
			List<GOTEntity> modifyInfoList=new ArrayList<>();
			
			if(modifyInfos.containsKey(entityType)) {
				modifyInfo = modifyInfos.get(entityType);
				
				List<String> entityIds = modifyInfo.stream().map(e->e.attributeValue("id")).collect(Collectors.toList());
				// Entities with analysis results are removed here, so they can appear only through
				// the filtered modifyInfoList. Otherwise an entity the filters reject would still
				// show up as unchanged.
				sourceEntitys = sourceEntitys
				    		 .stream()
				    		 .filter(gotNode->!entityIds.contains(gotNode.getId()))
				    		 .collect(Collectors.toList());
				
				modifyInfoList=modifyInfo
			    		  .stream()
			    		  .filter(m->{
			    			    List<Element> elements = m.elements();
			    			    //检查是否是同时满足条件的
			    			    if(layerChainConfig.isShowConflict()
			    			    		&& !elements.stream().filter(e->ModifyLevel.Cannot.name().equals(e.attributeValue("modifyLevel"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(layerChainConfig.isShowJavaPromote()
			    			    		&& !elements.stream().filter(e->ModifyType.Entity_Promote.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(!layerChainConfig.isShowAdd()
			    			    		&& elements.stream().filter(e->ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(!layerChainConfig.isShowDelete()
			    			    		&& elements.stream().filter(e->ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			   
			    			    if(!layerChainConfig.isShowDif())
			    			    {
			    			    	boolean bo= !elements
			    			    			.stream()
			    			    			.filter(e->{
			    			    				if(ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType"))
					    			    				|| ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType")))
			    			    				{
			    			    					return true;
			    			    				}
			    			    				return false;
			    			    				}).findFirst().isPresent();
			    			    	if(bo) {
			    			    		return false;
			    			    	}
			    			    }
			    			    
		    			    return true;
			    		  })
			    		  .map(m->{
			    			  String entityId = m.attributeValue("id");
			    			  //有可能实体并不源/目标一方实体
			    			  GOTEntity sourceEntity = upgradeService.getSourceEntity(entityType, entityId);
			    			  if(sourceEntity!=null) {
			    				  return (GOTEntity)sourceEntity;
			    			  }
			    			  return upgradeService.getTargetEntity(entityType, entityId);
			    		})
			    		.filter(gotNode->{
			    			// An entity counts as promoted when its modified layer differs from
			    			// its created layer. The same test sets the bold font below.
			    			boolean promote = gotNode!=null&&!gotNode.getModifiedLayer().equals(gotNode.getCreatedLayer());
			    			if(layerChainConfig.isShowPromote()
			    					&& !promote)
			    			{
			    				return false;
			    			}
			    			return true;
			    		})
			    		.collect(Collectors.toList());
			}
			
			List<GOTEntity> gotNodes = Stream.concat(sourceEntitys.stream(), modifyInfoList.stream())
				    .collect(Collectors.toMap(GOTNode::getId, item -> item, (existing, replacement) -> existing)) // 去重
				    .values()
				    .stream()
				    .sorted(Comparator.comparing(GOTNode::getName)) // 按名称排序
				    .collect(Collectors.toList());
			
			TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
			Map<String,TreeItem> idTrees = new HashMap<>();
			for(GOTEntity gotNode:gotNodes)
			{
				//只显示可以显示的
	    		String entityId = gotNode.getId();
				// Pedestal scope keeps only entities last modified in one of the four pedestal
				// layers. Solution scope keeps the rest, and only if their id maps to a configured
				// solution or plugin.
				if(LayerChainConfig.DisplayScope.Pedestal.equals(layerChainConfig.getDisplayScope())) {
					if(!pedestals.contains(gotNode.getModifiedLayer())) {
						continue;
					}
				}
				else if(LayerChainConfig.DisplayScope.Solution.equals(layerChainConfig.getDisplayScope())) {
					if(pedestals.contains(gotNode.getModifiedLayer()))  {
						continue;
					}
					
					String id = gotNode.getId();
					if(StringUtils.isBlank(id)) {
						continue;
					}
					// Only the part before the last dot is compared with solution and plugin ids,
					// e.g. "a.b.C" is matched as "a.b".
					if(id.contains(".")) {
						id=id.substring(0,id.lastIndexOf("."));
					}
					if(!solutionIds.contains(id) && !pluginIds.contains(id)) {
						continue;
					}
				}
				
				TreeItem entityTreeItem=new TreeItem(entitysTreeItem,SWT.NONE);
				entityTreeItem.setText(gotNode.getName());
				entityTreeItem.setData("entityId", entityId);
				entityTreeItem.setImage(ComposeIMG.drawImgDef(gotNode));
				idTrees.put(entityId, entityTreeItem);
			}
			
			// Several result elements may share one id. The first is cloned into the item's
			// "result" data and added under the type node's element. Later ones only append their
			// children to it. Results of filtered-out entities are never attached.
			for(Element entityResult:modifyInfo) {
				TreeItem treeItem = idTrees.get(entityResult.attributeValue("id"));
				if(treeItem==null)
				{
					//被过滤掉了
					continue;
				}
				
				//实体实际的提升/创建层级
				GOTEntity gotNode = upgradeService.getSourceEntity(entityType, entityResult.attributeValue("id"));
				//有可能实体并不源/目标一方实体
				if(gotNode==null){
					gotNode = upgradeService.getTargetEntity(entityType, entityResult.attributeValue("id"));
				}
				
				Object data = treeItem.getData("result");
				if(data!=null&&data instanceof Element) {
					Element result = (Element)data;
					List<Element> elements = entityResult.elements();
					for(Element element:elements) {
						result.add((Element) element.clone());
					}
				}
				else {
					Element result=(Element)entityResult.clone();
					treeItem.setData("result",result);
					
					Element entityTypeEle = (Element)entitysTreeItem.getData();
					entityTypeEle.add(result);
				}
				
				List<Element> elements = ((Element) treeItem.getData("result")).elements();
				for(Element element:elements) {
					String modifyLevel = element.attributeValue("modifyLevel");
					if(ModifyLevel.Cannot.name().equals(modifyLevel)) {
						// One Cannot-level change marks both the entity and its type node red.
						treeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						entitysTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						break;
					}
				}
				
				// Icon precedence is add, then delete, then promote, otherwise the generic
				// difference icon.
				if(elements
				.stream()
				.filter(e->ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(addImage);
				}
				else if(elements
				.stream()
				.filter(e->ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(deleteImage);
				}
				else if(elements
				.stream()
				.filter(e->ModifyType.Entity_Promote.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(promoteImage);
				}
				else {
					treeItem.setImage(difImage);
				}
				
				//字体，如果有提升，则加粗
				boolean promote = gotNode!=null&&!gotNode.getModifiedLayer().equals(gotNode.getCreatedLayer());
				if(promote) {
					FontData fontData = treeItem.getFont().getFontData()[0];
					fontData.setStyle(SWT.BOLD);
					treeItem.setFont(new Font(Display.getCurrent(), fontData));
					
					treeItem.setData("promote",true);
				}
			}
		}
		
		
		//统计各类型节点的显示数/总数
		Map<String, List<Element>> distinctByIdList=analysisResult_Cache.stream().collect(Collectors.groupingBy(item->item.getName()));
		long countAll=0;
		long countItem=0;
		long countDictionaryAll=0;
		long countDictionaryItem=0;
		for(EntityType entityType:EntityType.values()) {
			TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
			
			List<String> difEnityIds=new ArrayList<>();
			if(distinctByIdList.containsKey(entityType.name())) {
				difEnityIds = distinctByIdList.get(entityType.name()).stream().map(e->e.attributeValue("id")).collect(Collectors.toList());
			}
			Map<String, GOTEntity> sourceEntitys = upgradeService.getSourceEntitys(entityType);
			if(sourceEntitys!=null) {
				Set<String> sourceEnityIds = sourceEntitys.keySet();
				difEnityIds.addAll(sourceEnityIds);
			}
			
			// The total is the number of distinct ids across analysis results and all source
			// entities. The shown count is the number of child items. For example, 3 items out of
			// 10 ids gives "(3/10)".
			long count = difEnityIds.stream().distinct().count();
			// The count is appended to the current label. This does not stack because the tree is
			// rebuilt from scratch on every call.
			entitysTreeItem.setText(entitysTreeItem.getText()+String.format("(%d/%d)", entitysTreeItem.getItems().length,count));
			
			// The Dictionary total sums only Table, DataType and Enum.
			if(entityType==EntityType.Table||entityType==EntityType.DataType||entityType==EntityType.Enum) {
				countDictionaryAll+=count;
				countDictionaryItem+=entitysTreeItem.getItems().length;
			}
			
			countAll+=count;
			countItem+=entitysTreeItem.getItems().length;
		}
		TreeItem gotTreeItem = gotTree.getItem(0);
		gotTreeItem.setText("GOT"+String.format("(%d/%d)", countItem,countAll));
		TreeItem dictionaryItem = gotTreeItem.getItem(0);
		dictionaryItem.setText("Dictionary"+String.format("(%d/%d)", countDictionaryItem,countDictionaryAll));
	}
	
	private void updateButtonStatus() {
		// Export needs cached results. Upgrade is enabled only once analysis has finished.
		button_ExportExcel.setEnabled(!analysisResult_Cache.isEmpty());
		
		if(analysis_Finish) {
			button_Upgrade.setEnabled(true);
		}
		else {
			button_Upgrade.setEnabled(false);
		}
	}
	
	private boolean upgrade() {
		// Only the entity results attached to the tree during buildGOTTree are passed to the
		// upgrade.
		Element entityModifys = (Element)gotTree.getItem(0).getData();
		this.upgrade_Succeed=false;
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			progressMonitorDialog.run(true, false/*是否支持取消*/, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
					// With fork set to true the runnable is off the UI thread, so the dialog title
					// is set through syncExec.
					Display.getDefault().syncExec(()->progressMonitorDialog.getShell().setText("层链升级"));
					try {
						String backupLayerText="正在备份项目";
						monitor.beginTask(backupLayerText, 2);
					
						BackupService backupService = new BackupService();
						backupService.backup(monitor);
						
						//开始升级
						monitor.subTask("");
						Map<String, SolutionLayerInfo> solutionInfos = LayerChainPage.getInstance().getSolutions();
						Map<String, PedestalLayerInfo> pedestalInfos = LayerChainPage.getInstance().getPedestals();
						// Restarts the task with the result count as total after the backup step.
						// The callback below may restart it again.
						monitor.beginTask("", analysisResult_Cache.size());

						upgradeService.modifys(progressMonitorDialog,backupService.getBackupLayersRoot(),pedestalInfos,solutionInfos,entityModifys,new ProgressMonitor() {
							@Override
							public void beginTask(int totalWork) {
								monitor.beginTask("", totalWork);
							}
							
							@Override
							public void setTaskName(String name) {
								monitor.setTaskName(name);
							}
							
							@Override
							public void worked(int work,String subTaskName) {
								if(StringUtils.isNotBlank(subTaskName)) {
									monitor.setTaskName(subTaskName);
								}
								// Always advances by one, whatever amount is passed.
								monitor.worked(1);
							}
							
							@Override
							public void reportResult(Element entityResult) {
							}
							
							@Override
							public void done(Throwable e) {
								// The dialogs must open on the UI thread, so the outcome is posted
								// there.
								AnalysisResultPage.this.shell.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										if(e==null) {
											upgrade_Succeed=true;
											MessageDialog.openInformation(shell, "提示", "升级完成");
										}
										else {
											boolean openConfirm = MessageDialog.openConfirm(shell, "提示", String.format("升级错误：%s 是否要还原项目?", ExceptionUtils.getMessage(e)+System.lineSeparator()));
											log.error("升级错误", e);
											// After a failed upgrade the button stays disabled.
											// The backup is restored only if the user confirms.
											button_Upgrade.setEnabled(false);
											if(openConfirm) {
												//还原
												ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
												try {
													progressMonitorDialog.run(true, false/*是否支持取消*/, new IRunnableWithProgress() {
														public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
															monitor.beginTask("升级失败，正在还原...", 1);
															monitor.subTask("【正在还原层文件...");	
															backupService.restore();
															monitor.worked(1);
															monitor.done();
														}
													});
												} catch (InvocationTargetException | InterruptedException e1) {
												}
											}
										}
									}
								});
							}
						});
					} catch (Exception e) {
						log.error("升级程序异常", e);
					}
					catch(OutOfMemoryError e) {
						log.error("内存溢出", e);
						// Drops the service reference so the memory it holds can be reclaimed.
						upgradeService=null;
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("升级内容分析程序异常", e);
		}
		catch(OutOfMemoryError e) {
			log.error("内存溢出", e);
			this.upgradeService=null;
		}
		
		// upgrade_Succeed is set only in the done callback, which is posted with asyncExec. The
		// value returned is true only if that runnable ran before this line.
		return upgrade_Succeed;
	}
	
	/**
	 * Child indices here must match the child order of the empty GOT text in newEmptyGOTElement:
	 * Enums, DataTypes and Tables at 0, 1 and 2 under DataDictionary, then Menus 1, MenuItems 2,
	 * Forms 3, Reports 4 and Classes 5 under the root. Reordering one without the other puts
	 * entities under the wrong node.
	 */
	private TreeItem getEntitysTreeItem(EntityType entityType) {
		TreeItem gotTreeItem = gotTree.getItem(0);
		if(entityType==EntityType.Enum) {
			return gotTreeItem.getItem(0).getItem(0);
		}
		else if(entityType==EntityType.DataType) {
			return gotTreeItem.getItem(0).getItem(1);
		}
		else if(entityType==EntityType.Table) {
			return gotTreeItem.getItem(0).getItem(2);
		}
		else if(entityType==EntityType.Form) {
			return gotTreeItem.getItem(3);
		}
		else if(entityType==EntityType.MenuItem) {
			return gotTreeItem.getItem(2);
		}
		else if(entityType==EntityType.Menu) {
			return gotTreeItem.getItem(1);
		}
		else if(entityType==EntityType.Class) {
			return gotTreeItem.getItem(5);
		}
		else if(entityType==EntityType.Report) {
			return gotTreeItem.getItem(4);
		}
		// buildGOTTree calls this for every EntityType constant, so a constant not handled above
		// makes the whole tree build throw.
		throw new RuntimeException(String.format("%s类型节点不支持升级",entityType.name()));
	}

	private LayerChainConfig layerChainConfig=new LayerChainConfig();
	
	private Element newEmptyGOTElement() {
		try {
			String emptyGOTText="<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>";
			return DocumentHelper.parseText(emptyGOTText).getRootElement();
		} catch (DocumentException e) {
			throw new RuntimeException("构造Empty GOT树节点错误",e);
		}
	}
}
