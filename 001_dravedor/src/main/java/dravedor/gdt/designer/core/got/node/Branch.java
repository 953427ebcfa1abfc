/*
 * A node type whose allowDcEnter always returns the string "false".
 */
package dravedor.gdt.designer.core.got.node;

public class Branch extends NodeGOT{

	@Override
	public String allowDcEnter() {
		return "false";
	}

}
