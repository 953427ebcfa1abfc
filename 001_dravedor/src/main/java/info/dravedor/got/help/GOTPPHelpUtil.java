/*
 * Returns help text for a node property. Six audit properties (created/modified date, time and
 * user) get built-in texts. Any other name is looked up in an XML resource named after type, where
 * path selects candidate elements. The first element whose Name child equals propertyName supplies
 * its Describtion text. Any exception is logged and, like a miss, yields an empty string.
 */
package info.dravedor.got.help;

import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GOTPPHelpUtil {
	public static String getPPHelpText(String type, String path, String propertyName) {
		String value = "";
		try {
			switch (propertyName) {
			case "CreatedTime":
				return "节点创建时间，格式HH:mm:ss，不可修改，节点在创建的时候自动生成";
			case "CreatedDate":
				return "节点创建日期，格式yyyy-MM-dd，不可修改，节点在创建的时候自动生成";
			case "ModifiedTime":
				return "节点修改时间，格式HH:mm:ss，不可修改，节点在修改保存的时候自动生成";
			case "ModifiedDate":
				return "节点修改日期，格式yyyy-MM-dd，不可修改，节点在修改保存的时候自动生成";
			case "CreatedBy":
				return "节点创建人：节点在创建的时候自动生成";
			case "ModifiedBy":
				return "节点修改人：节点在修改的时候自动生成";
			}

			// The name has no leading slash, so the resource is resolved relative to this class's
			// package.
			try (InputStream is = GOTPPHelpUtil.class.getResourceAsStream(type + ".xml")) {
			// 创建一棵DOM树
			SAXReader sax = new SAXReader();
			Document document = sax.read(is);
			List<Element> elements = document.getRootElement().selectNodes(path);
			for (Element e : elements) {
				if (e.elementText("Name").equals(propertyName)) {
					return e.elementText("Describtion");
				}
			}
			}
		} catch (Exception e) {
			Logger.getLogger(GOTPPHelpUtil.class).error(e);
		}
		return value;
	}
}
