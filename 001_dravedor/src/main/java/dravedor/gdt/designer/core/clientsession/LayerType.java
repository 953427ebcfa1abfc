/*
 * Holds the two layer type strings, one for package and one for source.
 */
package dravedor.gdt.designer.core.clientsession;

public class LayerType {

	public static String PACKAGE = "Package";
	public static String SOURCE = "Source";
}
