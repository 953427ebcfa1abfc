/*
 * Static helpers over a VTD-XML cursor. parseXML builds a VTDNav from bytes, and most other
 * methods read from or move the element the nav currently points at. The move methods return false
 * when no target exists, so callers can chain them and test each step. toParent and toXPathElement
 * add guards so that a root-level move or an XPath lookup leaves the cursor on an element.
 */
package dravedor.gdt.designer.utils;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * VTD-XML 导航工具：所有方法都作用于nav当前游标所在的元素，移动类方法成功时游标停在目标元素，失败时游标不动。
 */
public class VTDUtils {

	/**
	 * 解析XML（UTF-8字节），不处理命名空间
	 */
	public static VTDNav parseXML(byte[] xml) throws VTDException, IOException {
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);
		// Passing false turns namespace awareness off, so prefixed element and attribute names are
		// matched as literal strings.
		gen.parse(false);
		return gen.getNav();
	}

	/**
	 * 当前元素的XML文本
	 */
	public static String asXML(VTDNav nav) throws IOException, NavException {
		return dumpFragment(nav);
	}

	/**
	 * 当前元素在文档中的原始XML片段
	 */
	public static String dumpFragment(VTDNav nav) throws IOException, NavException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nav.dumpFragment(out);
		// The dumped bytes are decoded as UTF-8, which matches the encoding parseXML expects.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 转义XML文本中的特殊字符
	 */
	public static String escapeChar(String text) {
		// & must be replaced first; replacing it later would turn the & of an already produced
		// &lt; into &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'",
				"&apos;");
	}

	/**
	 * 当前元素的属性值，不存在时返回null
	 */
	public static String getAttributeValue(VTDNav nav, String name) throws NavException {
		// getAttrVal gives the token index of the value, or -1 when the current element has no
		// such attribute.
		int index = nav.getAttrVal(name);
		return index == -1 ? null : nav.toString(index);
	}

	/**
	 * 当前元素的全部属性，按文档顺序
	 */
	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {
		Map<String, String> attributes = new LinkedHashMap<>();
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectAttr("*");
		int index;
		while ((index = pilot.iterateAttr()) != -1) {
			// iterateAttr yields the attribute-name token, and the value token follows it
			// directly, hence index + 1.
			attributes.put(nav.toString(index), nav.toString(index + 1));
		}
		return attributes;
	}

	/**
	 * 当前元素名称
	 */
	public static String getName(VTDNav nav) throws NavException {
		// On an element, the current index is the token of its start-tag name.
		return nav.toString(nav.getCurrentIndex());
	}

	public static boolean hasAttribute(VTDNav nav, String name) throws NavException {
		return nav.hasAttr(name);
	}

	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return nav.toElement(VTDNav.FIRST_CHILD);
	}

	/**
	 * 移到第一个指定名称的子元素
	 */
	public static boolean toFirstChildElement(VTDNav nav, String name) throws NavException {
		return nav.toElement(VTDNav.FIRST_CHILD, name);
	}

	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return nav.toElement(VTDNav.NEXT_SIBLING);
	}

	/**
	 * 移到下一个指定名称的同级元素
	 */
	public static boolean toNextSiblingElement(VTDNav nav, String name) throws NavException {
		return nav.toElement(VTDNav.NEXT_SIBLING, name);
	}

	/**
	 * 移到上一个指定名称的同级元素
	 */
	public static boolean toPrevSiblingElement(VTDNav nav, String name) throws NavException {
		return nav.toElement(VTDNav.PREV_SIBLING, name);
	}

	/**
	 * 移到父元素，在根元素上返回false（VTD会从根元素移到文档节点）
	 */
	public static boolean toParent(VTDNav nav) throws NavException {
		// Depth 0 is the root element, so the move is refused there instead of letting VTD step to
		// the document node.
		return nav.getCurrentDepth() > 0 && nav.toElement(VTDNav.PARENT);
	}

	/**
	 * 以当前元素为上下文计算xpath，游标移到第一个结果所在的元素
	 */
	public static boolean toXPathElement(VTDNav nav, String xpath)
			throws XPathParseException, XPathEvalException, NavException {
		// The start index is saved so the cursor can be put back when the expression matches
		// nothing.
		int start = nav.getCurrentIndex();
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectXPath(xpath);
		boolean found = pilot.evalXPath() != -1;
		// On a match, evalXPath leaves the cursor on the first result, so its index is the target.
		int target = found ? nav.getCurrentIndex() : start;
		pilot.resetXPath();
		// recoverNode puts the cursor on the target explicitly, whatever position the evaluation
		// left it in.
		nav.recoverNode(target);
		return found;
	}
}
