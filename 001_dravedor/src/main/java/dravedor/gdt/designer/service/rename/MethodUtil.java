/*
 * Lists the generated handler method prefixes for form items and data source fields, with the JDT
 * parameter signatures that identify each method. getFormItemMethods picks the prefixes that apply
 * from a form item node's type and properties. getMethodParams supplies the signature FormRename
 * needs to rename prefix+item. Both tables are built once in the static initializer and shared by
 * all callers.
 */
package dravedor.gdt.designer.service.rename;

import com.ximpleware.NavException;

import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MethodUtil {
	/**
	 * Maps each data source field handler prefix to its parameter signature;
	 * getFormDataSourceFileMethods exposes this table.
	 */
	private static final Map<String, String[]> formDataSourceFieldMethods;
	/**
	 * Maps each form item handler prefix to its parameter signature, and getMethodParams reads
	 * only this table. In JDT notation, Q plus a simple name marks an unresolved type and L plus a
	 * qualified name a resolved one.
	 */
	private static final Map<String, String[]> formItemMethos;
	
	static {
		formDataSourceFieldMethods = new HashMap<String, String[]>();
		formDataSourceFieldMethods.put("modifiedField_", new String[]{"QCommandArg;", "QObject;", "QObject;", "QDravedorRecord;", "QDravedorRecord;", "QCommandResult;"}); //$NON-NLS-1$
		formDataSourceFieldMethods.put("openLookup_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formDataSourceFieldMethods.put("lookup_", new String[]{"QCommandArg;", "QDravedorRecord;", "QQueryTable;", "QFormDataSourceGroupResult;"}); //$NON-NLS-1$
		formDataSourceFieldMethods.put("mainForm_", new String[]{"QCommandArg;", "QOpenMainFormArg;"}); //$NON-NLS-1$
		formDataSourceFieldMethods.put("dataTip_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		
		formItemMethos = new HashMap<String, String[]>();
		formItemMethos.put("buttonOK_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("modifiedEditor_", new String[]{"QCommandArg;", "QObject;", "QObject;"}); //$NON-NLS-1$
		formItemMethos.put("openLookup_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		// This differs from the data-source lookup_: it takes a String where that one takes
		// QDravedorRecord.
		formItemMethos.put("lookup_", new String[]{"QCommandArg;", "Ljava.lang.String;", "QQueryTable;", "QFormDataSourceGroupResult;"}); //$NON-NLS-1$
		formItemMethos.put("mainForm_", new String[]{"QCommandArg;", "QOpenMainFormArg;"}); //$NON-NLS-1$
		formItemMethos.put("dataTip_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("clipboardOK_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("pluginRadioItemSelect_", new String[]{"QCommandArg;", "QObject;", "QObject;"}); //$NON-NLS-1$
		formItemMethos.put("pluginTreeNodeChange_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("pluginTreeNodeAdd_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("pluginTreeNodeDelete_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("tabPageChanged_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
		formItemMethos.put("lookupSelect_", new String[]{"QCommandArg;"}); //$NON-NLS-1$
	}
	
	/**
	 * Returns the shared map itself, so a caller's changes affect every later lookup.
	 */
	public static Map<String, String[]> getFormDataSourceFileMethods() {
		return formDataSourceFieldMethods;
	}

	public static List<String> getFormItemMethods(GOTNode formItem) throws NavException {
		List<String> methods = new ArrayList<String>();
		String type = formItem.getAttributeValue("type");
		if ("Button".equals(type)) { //$NON-NLS-1$
			methods.add("buttonOK_");
		} else if (type.endsWith("Editor")) { //$NON-NLS-1$
			GOTProperty dataSourcePro = formItem.getProperty("DataSource");
			if (dataSourcePro == null || StringUtils.isBlank(dataSourcePro.getValue())) {
				methods.add("modifiedEditor_");
				methods.add("openLookup_");
				methods.add("lookup_");
				methods.add("mainForm_");
				methods.add("dataTip_");
			}
			methods.add("clipboardOK_");
		} else if ("Plugin".equals(type) && formItem.getProperty("PluginType") != null) { //$NON-NLS-1$
			String pluginType = formItem.getProperty("PluginType").getValue();
			if ("Radio".equals(pluginType)) { //$NON-NLS-1$
				methods.add("pluginRadioItemSelect_");
			} else if ("Tree".equals(pluginType)) { //$NON-NLS-1$
				methods.add("pluginTreeNodeChange_");
				methods.add("pluginTreeNodeAdd_");
				methods.add("pluginTreeNodeDelete_");
			}
		} else if ("TabPage".equals(type)) { //$NON-NLS-1$
			methods.add("tabPageChanged_");
		} else if ("DataGrid".equals(type)) { //$NON-NLS-1$
			methods.add("lookupSelect_");
		}
		// Unmatched types return an empty list, not null.
		return methods;
	}

	/**
	 * Returns null for a prefix not in the form item table, e.g. modifiedField_, which appears
	 * only among the data source methods.
	 */
	public static String[] getMethodParams(String method) {
		return formItemMethos.get(method);
	}
}
