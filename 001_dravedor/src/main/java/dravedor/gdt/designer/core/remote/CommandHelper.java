/*
 * Builds a dom4j Command element that describes a call. It holds a Class part with type, name,
 * instance type and instance id, and a Method part with name, return type and an Args list that
 * appendArg fills.
 */
package dravedor.gdt.designer.core.remote;

import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import org.dom4j.Element;

public class CommandHelper {

	public Element xml;

	public CommandHelper(Element xmlCommand) {
		this.xml = xmlCommand;
	}

	public static CommandHelper create(String classType, String className, String instanceType, String instanceId, String methodName, String returnType) {
		CommandHelper obj = new CommandHelper(null);
		obj.xml = GOTXMLHelper.createElementByXMLString("<Command />");
		Element xmlClass = GOTXMLHelper.createElementByXMLString("<Class />");
		xmlClass.addElement("Type").setText(classType);
		xmlClass.addElement("Name").setText(className);
		xmlClass.addElement("InstanceType").setText(instanceType);
		xmlClass.addElement("InstanceId").setText(instanceId);
		// Each piece is detached from where GOTXMLHelper created it before being added to its new
		// parent.
		obj.xml.add(xmlClass.detach());
		Element xmlMethod = GOTXMLHelper.createElementByXMLString("<Method />");
		xmlMethod.addElement("Name").setText(methodName);
		xmlMethod.addElement("ReturnType").setText(returnType);
		Element xmlArgs = GOTXMLHelper.createElementByXMLString("<Args />");
		xmlMethod.add(xmlArgs.detach());
		obj.xml.add(xmlMethod.detach());
		return obj;
	}

	/**
	 * Needs xml to contain Method/Args as built by create; a null type is recorded as String.
	 */
	public void appendArg(String value, String type, String name) {
		type = type == null ? "String" : type;
		Element args = xml.element("Method").element("Args");
		Element arg = GOTXMLHelper.createElementByXMLString("<Arg />");
		arg.addAttribute("name", name);
		arg.addAttribute("value", value);
		arg.addAttribute("type", type);
		args.add(arg.detach());
	}

	public static CommandHelper createService(String classType, String className, String methodName, String returnType) {
		returnType = returnType == null ? "String" : returnType;
		// Service calls use instance type service and an empty instance id.
		return create(classType, className, "service", "", methodName, returnType);
	}

}
