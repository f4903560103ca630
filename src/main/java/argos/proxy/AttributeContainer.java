package argos.proxy;

/**
 * Name and description of an attribute that DynamicProxy exposes.
 */
public class AttributeContainer {
	private String name;
	private String description;

	/**
	 * Both values are set once here; the class has no setters.
	 */
	public AttributeContainer(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
