/*
 * Builds short display labels for tree nodes. One method trims a string to a width budget; the
 * other reads a node's label according to its node type and wraps it in 【】 brackets. The two
 * methods are independent and keep no state.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Title: 获取节点中文<br>
 * Description: 获取节点中文<br>
 */
public class TreeChineseLabel {
	/**
	 * Counts Chinese characters, uppercase letters and periods as width 2 and every other
	 * character as 1, then cuts before the character that pushes the total past 12. For "ABCDEFG"
	 * the G brings the total to 14, giving "ABCDEF...".
	 */
	public static String getStringLength(String label) {
		int length = 0;
		String value = "[\u4e00-\u9fa5]";
		for (int i = 0; i < label.length(); i++) {
			String tmp = label.substring(i, i + 1);
			if (tmp.matches(value) || tmp.matches("[A-Z]") || tmp.contains(".")) {
				length += 2;
			} else
				length += 1;
			if (length > 12) {
				label = label.substring(0, i);
				label += "...";
				break;
			}
		}
		return label;
	}
	
	/**
	 * 
	 * 描述 获得描述
	 *
	 * @param data
	 * @return
	 */
	public static String commitProperties(GOTNode data) {
		// Stays empty when data is null or a lookup throws, so callers get "" rather than null.
		String flabel="";
		if(data!=null){
			String elName = data.getNodeType();
			String property = "Label";
			
			try {
				if(elName.equals("FormDataSource")){
					flabel = GOTHelp.getFormDataSourceLabel(data);
				}else if(elName.equals("TableIndexItem")){
					flabel = GOTHelp.getTableIndexItemLabel(data);
				}else{
					if(elName.equals("Form")){
						property = "Title";
					}
					flabel = GOTFinalValueHelper.getFinalValue(data, property);
				}
			} catch (Exception e) {
				Logger.getLogger(TreeChineseLabel.class).error("", e);
			}
			 
			if(StringUtils.isNotBlank(flabel)){
				flabel = "【" + flabel+ "】";
			}else{
				flabel="";
			}
		}
		return flabel;
	} 
}
