/*
 * Base for container nodes: sync builds a remote method name from an element's name, and the two
 * overrides return fixed answers.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.remote.RemoteService;
import dravedor.gdt.designer.core.toolsgot.Macros;

import org.dom4j.Element;

public class Outer extends NodeGOT{
	public static void sync(Element node){
		// The method name is "sync" plus the element name; for example, an element named Tables
		// gives syncTables.
		RemoteService.callBackWithoutArg("", "dravedor.designer.services.GOTService", "sync"+node.getName(), "String");
	}
	
	@Override
	public String allowDcEnter(){
		return "false";
	}
	
	@Override
	public String validateDelete(){
		return Macros.INFO_FALSE;
	}
}
