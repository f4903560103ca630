package argos.metadata;

import java.io.Serializable;

/**
 * An attribute value of a component, from an attribute tag in deploy.xml.
 */
public class AttributeValue implements Serializable {
  /**
   * Changing this number makes instances serialized under the old one unreadable.
   */
  public static final long serialVersionUID = 2807813948753464L;
  private String name;
  private String value;

  public AttributeValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Only the value can change after construction; the name stays fixed.
   */
  public void setValue(String value) {
    this.value = value;
  }
}
