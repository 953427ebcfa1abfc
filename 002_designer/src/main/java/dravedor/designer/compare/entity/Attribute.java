/*
 * Immutable name and value copied from one XML attribute; Node and Property search lists of these
 * by name.
 */
package dravedor.designer.compare.entity;

/**
 * 节点或Property的一个XML属性
 */
public class Attribute {
	private final String name;
	private final String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
