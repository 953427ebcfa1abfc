package dravedor.gdt.designer.ui;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.EntityMethods;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.LayerJavaCode.JavaType;
import dravedor.gdt.designer.utils.LayerJavaMethod;
import dravedor.gdt.designer.utils.RenameNode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 升级比较页面
 */
public class AnalysisResultPage {
	private Shell shell;
	//Tree们
	private Tree gotTree;
	private Tree propertyInfoTree;
	private Tree javaMethodTree;
	//过滤器-忽略对比的属性
	private static List<String> ignoreAnalysisPropertys = Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy");

	// 过滤器控件们
	private ToolItem addButton;
	private ToolItem deleteButton;
	private ToolItem difButton;
	private ToolItem showPublic;
	private ToolItem showProtect;
	private ToolItem showPrivate;
	private ToolItem showDefault;
	private ToolItem showPromote;
	private Label tipInfo; // Tip栏

	// 引用的自定义图片
	private static Image addImage;
	private static Image deleteImage;
	private static Image difImage;
	private static Image publicMethod;
	private static Image protectMethod;
	private static Image privateMethod;
	private static Image defaultMethod;

	private enum DisplayType {Add,Dif,Delete,Same}
	/**
	 * Static, so the scope is shared by every page instance.
	 */
	private static List<DisplayType> displayScope = new ArrayList<AnalysisResultPage.DisplayType>(Arrays.asList(DisplayType.Add,DisplayType.Dif,DisplayType.Delete));
	
	/**
	 * Add and AddWared map to Add, Delete and DeleteWared map to Delete. Any other modify type
	 * counts as Dif.
	 */
	private boolean IsInDisplayScope(ModifyType modifyType) {
		switch (modifyType) {
		case Add:
		case AddWared:
			return displayScope.contains(DisplayType.Add);

		case Delete:
		case DeleteWared:
			return displayScope.contains(DisplayType.Delete);
		
		default:
			return displayScope.contains(DisplayType.Dif);
		}
	}

	/**
	 * 设置TIP内容
	 * @param entityType 实体类型
	 * @param attributes 属性
	 */
	private void setTipInfo(String entityType, Map<String, String> attributes) {
		// These keys are left out of the tip. The same text goes to the tooltip for when the label
		// cuts it off.
		List<String> ignore = Arrays.asList("name", "version", "nextInnerId");
		String tip = attributes.entrySet().stream().filter(entry -> !ignore.contains(entry.getKey())).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("; "));
		tipInfo.setText(entityType + " " + tip);
		tipInfo.setToolTipText(entityType + " " + tip);
	}

	/**
	 * 创建JavaMethodTree
	 */
	private void buildJavaMethod() {
		javaMethodTree.removeAll();
		TreeItem[] selection = gotTree.getSelection();
		if (selection.length < 1) {
			return;
		}
		Object entityMethodsObject = selection[0].getData("entityMethods");
		if (entityMethodsObject == null || !(entityMethodsObject instanceof EntityMethods)) {
			return;
		}

		EntityMethods entityMethods = (EntityMethods) entityMethodsObject;
		Comparator<LayerJavaMethod> comparator = new Comparator<LayerJavaMethod>() {
			@Override
			public int compare(LayerJavaMethod o1, LayerJavaMethod o2) {
				// Sorts the higher layer level first, so index 0 of a sorted list is the top
				// layer. Unknown layer names get level 0 and sort last. The comparator never
				// returns 0.
				return getLayerLevel(o1.getParent().getLayerName()) > getLayerLevel(o2.getParent().getLayerName()) ? -1 : 1;
			}
		};
		List<RenameNode> renameNodes = entityMethods.getRenameNodes();
		// For forms, form files sit at the top level and data source files sit under a shared
		// "datasource" node.
		if (entityMethods.getEntityType().equals(EntityType.Form)) {
			// Created first, so form class items inserted at index 0 end up above it.
			TreeItem formDataSourceItem = new TreeItem(javaMethodTree, 0);
			formDataSourceItem.setText("datasource");
			formDataSourceItem.setImage(Images.getIcon("layerUpgrade/Package.png"));

			// 构造表单文件
			List<String> allCodes = entityMethods.getAllCodes(JavaType.Form);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == JavaType.Form && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					// Inserting at index 0 lists later files above earlier ones.
					TreeItem classItem = new TreeItem(javaMethodTree, 0, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, JavaType.Form, comparator);
				}
			}
			// 构造数据源文件
			allCodes = entityMethods.getAllCodes(JavaType.DataSource);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == JavaType.DataSource && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					TreeItem classItem = new TreeItem(formDataSourceItem, 0, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, JavaType.DataSource, comparator);
				}
			}
			// 构造重命名的文件
			for (RenameNode renameNode : renameNodes) {
				if (renameNode.getJavaType() == JavaType.Form) {
					TreeItem classItem = new TreeItem(javaMethodTree, 0, 0);
					doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), JavaType.Form, comparator);
				} else if (renameNode.getJavaType() == JavaType.DataSource) {
					TreeItem classItem = new TreeItem(formDataSourceItem, 0, 0);
					doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), JavaType.DataSource, comparator);
				}
			}
			formDataSourceItem.setExpanded(true);

		} else {
			JavaType javaType;
			if (entityMethods.getEntityType() == EntityType.Table) {
				javaType = JavaType.Table;
			} else if (entityMethods.getEntityType() == EntityType.Class) {
				javaType = JavaType.Class;
			} else {
				// Entity types other than Form, Table and Class leave the method tree empty.
				return;
			}

			// 构造表和类文件
			List<String> allCodes = entityMethods.getAllCodes(javaType);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == javaType && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					TreeItem classItem = new TreeItem(javaMethodTree, 0, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, javaType, comparator);
				}
			}
			// 构造重命名的文件
			for (RenameNode renameNode : renameNodes) {
				TreeItem classItem = new TreeItem(javaMethodTree, 0, 0);
				doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), renameNode.getJavaType(), comparator);
			}
		}
	}

	/**
	 * 创建JavaItem
	 * @param classItem 类item
	 * @param entityMethods 实体方法
	 * @param oldFileNmae origin源文件名称
	 * @param newFileName 目标文件名称
	 * @param javaType Java类型
	 * @param comparator 比较器
	 */
	private void doBuildJavaMethod(TreeItem classItem, EntityMethods entityMethods, String oldFileNmae, String newFileName, JavaType javaType, Comparator<LayerJavaMethod> comparator) {
		// Equal names mean no rename.
		if (oldFileNmae.equals(newFileName)) {
			classItem.setText(oldFileNmae);
		} else {
			classItem.setText(oldFileNmae + " -> " + newFileName);
		}
		classItem.setImage(Images.getIcon("layerUpgrade/Java.png"));
		Map<String, List<LayerJavaMethod>> sourceMethods = entityMethods.getSourceMethods(oldFileNmae, javaType);
		Map<String, List<LayerJavaMethod>> targetMethods = entityMethods.getTargetMethods(newFileName, javaType);

		// The union of both sides, sorted by name, so each signature appears once.
		Set<String> allSignatures = new HashSet<>(sourceMethods.keySet());
		allSignatures.addAll(targetMethods.keySet());
		List<String> signatures = allSignatures.stream().sorted((s1,s2)->s1.compareTo(s2)).collect(Collectors.toList());

		for (String signature : signatures) {
			LayerJavaMethod sourceMethod = null;
			LayerJavaMethod originMethod = null;
			LayerJavaMethod targetMethod = null;
			int modifiers = 0;
			Type returnType = null;
			boolean current = false;
			boolean promote = false;
			Image methodImg = null;

			List<LayerJavaMethod> sourceMethodList = sourceMethods.get(signature);
			if (sourceMethodList != null && !sourceMethodList.isEmpty()) {
				// Sorted so index 0 is the top layer.
				sourceMethodList.sort(comparator);
				sourceMethod = sourceMethodList.get(0);
				// The top layer being in Source mode means the method is edited in the current
				// module. It is then shown bold.
				if (sourceMethod.getParent().getDeploymentMode().equals(LayerDeploymentMode.Source)) {
					current = true;
					if (sourceMethodList.size() > 1) { // 表示有推广
						promote = true;
						// With more than one layer, the second entry is the method the current one
						// overrides. Its modifiers and return type are the ones shown.
						originMethod = sourceMethodList.get(1);
						modifiers = originMethod.getMethodDeclaration().getModifiers();
						returnType = originMethod.getMethodDeclaration().getReturnType2();
					} else { // 直接在源模块编码的,视修改而定
						modifiers = sourceMethod.getMethodDeclaration().getModifiers();
						returnType = sourceMethod.getMethodDeclaration().getReturnType2();
					}
				} else {
					// The top layer is not in Source mode, so source and origin are the same
					// method.
					sourceMethod = originMethod = sourceMethodList.get(0);
					modifiers = sourceMethod.getMethodDeclaration().getModifiers();
					returnType = sourceMethod.getMethodDeclaration().getReturnType2();
				}
			}

			if (targetMethods.containsKey(signature)) {// 包含
				List<LayerJavaMethod> targetMethodList = targetMethods.get(signature);
				targetMethodList.sort(comparator);
				if (!targetMethodList.isEmpty()) {
					targetMethod = targetMethodList.get(0);
					// Target modifiers are used only when the source side has no method with this
					// signature.
					if (sourceMethodList == null || sourceMethodList.isEmpty()) {// 只有目标版本存在
						modifiers = targetMethod.getMethodDeclaration().getModifiers();
						returnType = targetMethod.getMethodDeclaration().getReturnType2();
					}
				}
			} else { // 不包含
				// Marked deleted only if an origin method exists and the whole entity is not
				// itself deleted.
				if (originMethod != null && !entityMethods.isDeleteEntity()) { // 不是已删除实体
					methodImg = deleteImage;
				}
			}

			// 按设置过滤
			if (showPromote.getSelection() && !promote) {
				continue;
			}
			// Modifiers with none of these flags, such as a package-private method, pass every
			// visibility filter. They keep a null image unless marked deleted.
			if (Modifier.isPublic(modifiers)) {
				if (!showPublic.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = promote ? Images.getIcon("layerUpgrade/Public_Override.png") : publicMethod;
				}
			} else if (Modifier.isProtected(modifiers)) {
				if (!showProtect.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = promote ? Images.getIcon("layerUpgrade/Protected_Override.png") : protectMethod;
				}
			} else if (Modifier.isPrivate(modifiers)) {
				if (!showPrivate.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = privateMethod;
				}
			} else if (Modifier.isDefault(modifiers)) {
				if (!showDefault.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = defaultMethod;
				}
			}

			TreeItem methodItem = new TreeItem(classItem, 0);
			methodItem.setImage(methodImg);
			if (current) {
				// Copies the item's current font data and changes only the style.
				FontData fontData = methodItem.getFont().getFontData()[0]; // 获取原来的字体数据
				fontData.setStyle(SWT.BOLD);
				methodItem.setFont(new Font(shell.getDisplay(), fontData));
			}
			// getReturnType2 gives null for constructors.
			methodItem.setText(signature + " : " + returnType);
			// Empty strings stand in for a missing side, so readers of this data always get a
			// string.
			methodItem.setData("sourceMethod", sourceMethod != null ? sourceMethod.getContent() : "");
			methodItem.setData("sourceMethodLayer", sourceMethod != null ? sourceMethod.getParent().getLayerName() : "");
			methodItem.setData("originMethod", originMethod != null ? originMethod.getContent() : "");
			methodItem.setData("originMethodLayer", originMethod != null ? originMethod.getParent().getLayerName() : "");
			methodItem.setData("targetMethod", targetMethod != null ? targetMethod.getContent() : "");
			methodItem.setData("targetMethodLayer", targetMethod != null ? targetMethod.getParent().getLayerName() : "");
			String javaPackagePath;
			// Prefers the target's package path, then the source's.
			if (targetMethod != null) {
				javaPackagePath = targetMethod.getParent().getJavaPackagePath();
			} else if (sourceMethod != null) {
				javaPackagePath = sourceMethod.getParent().getJavaPackagePath();
			} else {
				javaPackagePath = originMethod.getParent().getJavaPackagePath();
			}
			methodItem.setData("javaPackagePath", javaPackagePath + "." + signature);
		}
		classItem.setExpanded(true);
	}

	/**
	 * 获取图层级别
	 * @param layerName 图层名称
	 * @return int 级别
	 */
	private int getLayerLevel(String layerName) {
		switch (layerName) {
		case "sys":
			return 1;
		case "obj":
			return 2;
		case "iny":
			return 3;
		case "ent":
			return 4;
		case "app":
			return 5;
		case "plg":
			return 6;
		case "ext":
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * 创建TreeInfo表格
	 * @param propertys_s 源实体属性
	 * @param propertys_t 目标实体属性
	 * @param entityDif 实体是否修改
	 */
	private void buildTreeInfoTable(List<GOTProperty> propertys_s, List<GOTProperty> propertys_t, boolean entityDif) throws VTDException {
		// System colours belong to the display.
		Color red = shell.getDisplay().getSystemColor(SWT.COLOR_RED);
		Color blue = shell.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		Color green = shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);

		// One bold font, built from the tree's font, is shared by all highlighted rows.
		FontData fontData = propertyInfoTree.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		Font bold = new Font(Display.getCurrent(), fontData);
		propertyInfoTree.removeAll();

		List<String> pNames = new ArrayList<>();
		for (GOTProperty property_s : propertys_s) {
			Image image = null; // 当前项的图标
			String name = property_s.getName();
			if (ignoreAnalysisPropertys.contains(name)) {
				continue; // 忽略对比的属性
			}
			pNames.add(name);

			Color displayColor = null;
			// Blank values are normalised to "", so null and whitespace compare equal.
			String value_s = StringUtils.isBlank(property_s.getValue()) ? "" : property_s.getValue();
			String value_t = "";
			// A name that cannot be read counts as no match.
			Optional<GOTProperty> findFirst = propertys_t.stream().filter(p -> {
				try {
					return p.getName().equals(name);
				} catch (NavException e) {
					return false;
				}
			}).findFirst();
			GOTProperty property_t = null;
			if (findFirst.isPresent()) {
				property_t = findFirst.get();
				value_t = StringUtils.isBlank(property_t.getValue()) ? "" : property_t.getValue();
				if (!value_s.equals(value_t)) {
					if (!difButton.getSelection()) {
						continue; // 不显示修改
					}
					displayColor = blue;
					image = difImage;
				}
			} else {
				if (!deleteButton.getSelection()) {
					continue; // 不显示删除
				}
				displayColor = red;
				image = deleteImage;
			}

			String innerId_s = property_s.getInnerId();
			String refEntityId_s = property_s.getRefEntityId();
			String refInnerId_s = property_s.getRefInnerId();
			String innerId_t = (property_t!=null) ? property_t.getInnerId():"";
			String refEntityId_t = (property_t!=null) ?property_t.getRefEntityId():"";
			String refInnerId_t = (property_t!=null) ?property_t.getRefInnerId():"";

			// Id differences only recolour rows whose property exists on both sides. Deleted rows
			// stay red.
			if (StringUtils.isNotBlank(innerId_s) || StringUtils.isNotBlank(innerId_t)) {
				innerId_s = innerId_s == null ? "" : innerId_s;
				innerId_t = innerId_t == null ? "" : innerId_t;
				if (property_t != null && !innerId_s.equals(innerId_t)) {
					displayColor = blue;
				}
			}
			if (StringUtils.isNotBlank(refEntityId_s) || StringUtils.isNotBlank(refEntityId_t)) {
				refEntityId_s = refEntityId_s == null ? "" : refEntityId_s;
				refEntityId_t = refEntityId_t == null ? "" : refEntityId_t;
				if (property_t != null && !refEntityId_s.equals(refEntityId_t)) {
					displayColor = blue;
				}
			}
			if (StringUtils.isNotBlank(refInnerId_s) || StringUtils.isNotBlank(refInnerId_t)) {
				refInnerId_s = refInnerId_s == null ? "" : refInnerId_s;
				refInnerId_t = refInnerId_t == null ? "" : refInnerId_t;
				if (property_t != null && !refInnerId_s.equals(refInnerId_t)) {
					displayColor = blue;
				}
			}

			// When difButton is unselected, every row that reaches here is skipped, including
			// deleted ones. When it is selected, unchanged rows are kept too.
			if(displayColor != null && difButton.getSelection()) {
				
			} else {
				if (displayColor != null && !difButton.getSelection()) {
					continue;
				} 
				if(displayColor == null && !difButton.getSelection()) {
					continue;
				}
			}

			TreeItem treeItem = new TreeItem(propertyInfoTree, 0);
			treeItem.setText(name);
			treeItem.setText(1, value_s);
			treeItem.setText(2, value_t);
			// Colour, bold and icon are applied only when the entity itself is not flagged as
			// different.
			if (displayColor != null && !entityDif) {
				treeItem.setForeground(displayColor);
				treeItem.setFont(bold);
			}
			if (image != null && !entityDif) {
				treeItem.setImage(image);
			}

			if (StringUtils.isNotBlank(innerId_s) || StringUtils.isNotBlank(innerId_t)) {
				TreeItem innerIdItem = new TreeItem(treeItem, 0);
				innerIdItem.setText("innerId");
				innerIdItem.setText(1, innerId_s);
				innerIdItem.setText(2, innerId_t);
			}
			if (StringUtils.isNotBlank(refEntityId_s) || StringUtils.isNotBlank(refEntityId_t)) {
				TreeItem refEntityIdItem = new TreeItem(treeItem, 0);
				refEntityIdItem.setText("refEntityId");
				refEntityIdItem.setText(1, refEntityId_s);
				refEntityIdItem.setText(2, refEntityId_t);
			}
			if (StringUtils.isNotBlank(refInnerId_s) || StringUtils.isNotBlank(refInnerId_t)) {
				TreeItem refInnerIdItem = new TreeItem(treeItem, 0);
				refInnerIdItem.setText("refInnerId");
				refInnerIdItem.setText(1, refInnerId_s);
				refInnerIdItem.setText(2,refInnerId_t);
			}
		}
		
		// Added properties are listed only when addButton is selected.
		if(!addButton.getSelection()) {
			return;
		}
		for (GOTProperty property_t : propertys_t) {
			String name = property_t.getName();
			if (ignoreAnalysisPropertys.contains(name)) {
				continue; // 忽略对比的属性
			}
		
			if (pNames.contains(name)) {
				continue;
			}
			// Places the added property after the nearest earlier target property already listed.
			// Example: pNames [A,B,C] and target [A,X,C] put X at index 1, giving [A,X,B,C].
			int index = propertys_t.indexOf(property_t);
			if(index!=0) {
				for (; index >= 0; index--) {
					GOTProperty gotProperty = propertys_t.get(index);
					if(pNames.contains(gotProperty.getName())) {
						index = pNames.indexOf(gotProperty.getName());
						++index;
						break;
					}
				}
			}
			// 未找到前置属性时插入到开头; 位置不超过已显示的项数
			if (index < 0) {
				index = 0;
			}
			// pNames also holds names whose rows were filtered out. The clamp keeps the insert
			// index within the tree's item count.
			TreeItem treeItem = new TreeItem(propertyInfoTree, 0, Math.min(index, propertyInfoTree.getItemCount()));
			pNames.add(index,name);
			treeItem.setText(name);
			treeItem.setText(2, StringUtils.isBlank(property_t.getValue()) ? "" : property_t.getValue());
			if (!entityDif) {
				treeItem.setForeground(green);
				treeItem.setFont(bold);
				treeItem.setImage(addImage);
			}
			
			String innerId_t = property_t != null ? property_t.getInnerId() : "";
			String refEntityId_t = property_t != null ? property_t.getRefEntityId() : "";
			String refInnerId_t = property_t != null ? property_t.getRefInnerId() : "";

			if (StringUtils.isNotBlank(innerId_t)) {
				TreeItem innerIdItem = new TreeItem(treeItem, 0);
				innerIdItem.setText("innerId");
				innerIdItem.setText(2, innerId_t);
			}
			if (StringUtils.isNotBlank(refEntityId_t)) {
				TreeItem refEntityIdItem = new TreeItem(treeItem, 0);
				refEntityIdItem.setText("refEntityId");
				refEntityIdItem.setText(2, refEntityId_t);
			}
			if (StringUtils.isNotBlank(refInnerId_t)) {
				TreeItem refInnerIdItem = new TreeItem(treeItem, 0);
				refInnerIdItem.setText("refInnerId");
				refInnerIdItem.setText(2, refInnerId_t);
			}
		}
	}

	/**
	 * 初始化GOTTree
	 * @param element 当前节点元素
	 * @param parentTreeItem 父节点
	 */
	private void initGOTTree(Element element, TreeItem parentTreeItem) {
		TreeItem treeitem;
		// A root call clears the tree before rebuilding.
		if (parentTreeItem == null) {
			gotTree.removeAll();
			treeitem = new TreeItem(gotTree, 0);
		} else {
			treeitem = new TreeItem(parentTreeItem, 0);
		}

		treeitem.setText(element.getName());
		// The dom4j element is kept as item data. The icon file is named after the element name.
		treeitem.setData(element);
		treeitem.setImage(Images.getIcon(String.format("%s.png", new Object[] { element.getName() })));

		List<Element> elements = element.elements();
		for (Element childElement : elements) {
			initGOTTree(childElement, treeitem);
		}
	}
	

}
