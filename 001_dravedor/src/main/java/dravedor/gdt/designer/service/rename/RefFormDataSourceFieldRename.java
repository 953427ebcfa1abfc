/*
 * Pairs a form package name with a class name; NodeRename keeps a list of these pairs.
 */
package dravedor.gdt.designer.service.rename;

public class RefFormDataSourceFieldRename {
	private String formPackage;
	private String className;
	
	public String getFormPackage() {
		return formPackage;
	}
	public void setFormPackage(String formPackage) {
		this.formPackage = formPackage;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
}
