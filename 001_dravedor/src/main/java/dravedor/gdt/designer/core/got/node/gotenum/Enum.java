/*
 * Validates an enum entity by walking its EnumItem children in document order and stopping at the
 * first item that fails. An item fails if its name is a Java keyword or a listed common java.lang
 * type name, if its Label property is empty, or if its Label equals another item's Value property.
 * Failures return a "false:"-prefixed message, and passing every item returns Macros.INFO_TRUE.
 */
package dravedor.gdt.designer.core.got.node.gotenum;

import dravedor.designer.utils.GOTHelper;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.toolsgot.Macros;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Enum extends Entity{

	/**
	 * Words must stay lowercase and separated by single spaces, because the lookup pads the whole
	 * list with spaces and lowercases the candidate before matching.
	 */
	private static String javaKeys = "abstract boolean break byte case catch char class continue default do double " +
			"else extends false final finally float for if implements import instanceof int interface "+
			"long native new null package private protected public return short static " +
			"super switch synchronized this throw throws transient try true void volatile while " +
			"abstractmethoderror appendable charsquence comparable iterable readable runnable " +
			"boolean byte character class classloader compiler enum float inheritablethreadlocal integer " +
			"long math number object package process processbuilder runtime runtimepermission securitymanager " +
			"short stacktraceelement strictmath string stringbuilder stirngbuffer system thread threadlocal " +
			"throwable void arithmeticexception arrayindexoutofboundsexception arraystoreexception classcastexception " +
			"classnotfoundexception clonenotsupportedexception exception enumconstantnotpresentexception illegalacessexception " +
			"illegalargumentexception illegalmonitorstateexception illegalthreadstateexception indexoutofboundsexception " +
			"instantiationexception interruptedexception negativearraysizeexception nosuchfieldexception nosuchmethodexception " +
			"nullpointerexception numberformatexception runtimeexception securityexception stringindexoutofboundsexception " +
			"typenotpresentexception unsupportedoperationexception abstractmethoderror assertionerror classcircularityerror " +
			"classformaterror error";
	@Override
	protected String validateOther() {
		// With no EnumItem children the loop never runs and the entity is accepted.
		List<Element> enumItems = xml.elements("EnumItem");
		for(Element enumItem : enumItems){
			String _name = enumItem.attributeValue("name");
			// This is a whole-word test against the list text, so a name matches only if it
			// equals one of the listed words. Case and outer spaces are
			// ignored.
			if((" " + javaKeys + " ").contains(" " + _name.toLowerCase().trim() + " "))
				return "false:" + _name + "为关键字";
			//label重复验证
			String label = GOTHelper.getPropertyValue(enumItem,"Label");
			if(label == null || label.equals(""))
				return "false:请为名为" + enumItem.attributeValue("name") + "的EnumItem的Label属性指定一个值";
			// The Value of every item except the current one is collected, so an item whose Label
			// equals its own Value still passes. For example, with A(Value=1) and B(Label=1),
			// checking B finds "1" in the list and rejects B.
			List<String> values = new ArrayList<>();
			for(Element otherItem : enumItems){
				if(enumItem != otherItem){
					String value = GOTHelper.getPropertyValue(otherItem, "Value");
					values.add(value);
				}
			}
			if(values.indexOf(label) != -1)
				return "false:" + "Label属性的值不能与其他EnumItem的Value相同";
		}
		return Macros.INFO_TRUE;
	}
	
}
