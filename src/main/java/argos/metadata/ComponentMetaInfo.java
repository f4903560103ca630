/*
 * Turns one component element of a deploy descriptor into its name, class, attribute values,
 * listen targets and dependency names, and later links it to the components it depends on. The
 * element constructor does the parsing and throws InformationMissingException on the first missing
 * required attribute. setupDependencies must run afterwards with the services being wired; it adds
 * links in both directions through the thisDependsOn and dependsOnThis lists it shares with its
 * counterparts. Two instances are equal when their service names and component names match.
 */
package argos.metadata;

import argos.config.Config;
import argos.naming.NamingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.management.NotificationListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentMetaInfo extends Running implements Serializable {
  public static final long serialVersionUID = 2807813948753460L;
  private String className;
  private List<AttributeValue> attributeValues;
  private List<String> listenTo;
  /**
   * Filled in pairs: a listen target's url, then the "Components:name=" form of its component
   * name.
   */
  private List<String> listenToRemote;
  private ServiceMetaInfo service;
  /**
   * Component names this one needs; local listen targets are added once each, depend targets as
   * given, so the latter may repeat.
   */
  private List<String> dependencies;
  /**
   * Transient, so it is null again after deserialization.
   */
  private transient NotificationListener listenerProxy;
  private String mbeanName;

  /**
   * Shared start of both constructors; only the element constructor creates the listen lists.
   */
  protected ComponentMetaInfo(ServiceMetaInfo service) {
    this.service = service;
    dependencies = new ArrayList<>();
    attributeValues = new ArrayList<>();
  }

  public ComponentMetaInfo(ServiceMetaInfo service, Element component) throws InformationMissingException {
    this(service);
    listenTo = new ArrayList<>();
    listenToRemote = new ArrayList<>();
    // A missing attribute reads as an empty string.
    name = component.getAttribute("name");
    if (name.isEmpty()) {
      throw new InformationMissingException("The component name is missing");
    }

    className = component.getAttribute("class");

    if (className.isEmpty()) {
      throw new InformationMissingException("The component class is missing");

    }

    // getElementsByTagName matches every descendant, not only direct children.
    NodeList elements = component.getElementsByTagName("attribute");
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      String nodeName = element.getAttribute("name");
      String value = element.getAttribute("value");

      if (nodeName.isEmpty()) {
        throw new InformationMissingException("Attribute tag is missing name attribute");
      }
      if (!element.hasAttribute("value")) {
        throw new InformationMissingException("Attribute tag is missing value attribute");
      }

      AttributeValue att = new AttributeValue(nodeName, value);
      attributeValues.add(att);

      // Config key for an override, e.g. component "Mailer" with attribute "host" gives
      // "Mailer.host"; a name with the bang-bang prefix loses its first two characters and gets
      // "BangBang." in front.
      String key;
      if (name.startsWith(Config.BANG_BANG)) {
        key = "BangBang." + name.substring(2) + "." + nodeName;
      } else {
        key = name + "." + nodeName;
      }
      String configValue = Config.getInstance().lookup(key, false);
      // Only a non-empty config value replaces the value from the descriptor.
      if (configValue != null && !"".equals(configValue)) {
        att.setValue(configValue);
      }

    }

    elements = component.getElementsByTagName("listen");

    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      String to = element.getAttribute("to");
      String url = element.getAttribute("url");

      if (to.isEmpty()) {
        throw new InformationMissingException("Listen tag is missing to or url and component" + "attribute");
      }
      // With a url the target is remote and never becomes a dependency; without one it is local.
      if (url != null && !url.equals("")) {
        listenToRemote.add(url);
        listenToRemote.add("Components:name=" + to);
      } else {
        listenTo.add(to);
        // Names with the bang-bang prefix are listened to but not required.
        if (!to.startsWith(Config.BANG_BANG) && !dependencies.contains(to)) {
          dependencies.add(to);
        }
      }
    }

    elements = component.getElementsByTagName("depend");
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      String on = element.getAttribute("on");
      if (on.isEmpty()) {
        throw new InformationMissingException("Dependency tag is missing on attribute");
      }
      // No duplicate check here, unlike local listen targets.
      dependencies.add(on);
    }

  }

  /**
   * For each needed name, every service in the list is searched; break leaves only the component
   * loop, so a same-named component in a later service is linked as well.
   */
  public void setupDependencies(List<ServiceMetaInfo> services) throws DependencyMissingException {
    for (String tempName : dependencies) {
      boolean found = false;
      for (ServiceMetaInfo temp : services) {
        for (ComponentMetaInfo meta : temp.getComponentMetaInfo()) {
          if (meta.getName().equals(tempName)) {
            // The component is in the same set
            this.thisDependsOn.add(meta);
            meta.dependsOnThis.add(this);
            found = true;
            break;
          }
        }
      }
      if (!found) {
        // A component found only through the naming service is not linked; it just satisfies the
        // check. Links made for earlier names stay in place when this throws.
        ComponentMetaInfo meta = NamingService.getInstance().getComponentMetaByName(tempName, false);
        if (meta != null) {
          // We found this component in another service
        } else {
          throw new DependencyMissingException("missing dependency " + tempName + ".");
        }

      }
    }
  }

  public String getClassName() {
    return className;
  }

  /**
   * Returns a shallow copy; the AttributeValue objects are shared, so setValue on them changes
   * this component.
   */
  public List<AttributeValue> getAttributeValues() {
    List<AttributeValue> list = new ArrayList<>();
    for (AttributeValue temp : attributeValues) {
      list.add(temp);
    }
    return list;
  }

  public void addAttributeValue(AttributeValue value) {
    attributeValues.add(value);
  }

  public void addListenTo(String component) {
    listenTo.add(component);
  }

  public List<String> getListenTo() {
    List<String> list = new ArrayList<>();
    for (String temp : listenTo) {
      list.add(temp);
    }
    return list;
  }

  public List<String> getListenToRemote() {
    List<String> list = new ArrayList<>();
    for (String temp : listenToRemote) {
      list.add(temp);
    }
    return list;
  }

  public ServiceMetaInfo getService() {
    return service;
  }

  public NotificationListener getListenerProxy() {
    return listenerProxy;
  }

  public void setListenerProxy(NotificationListener listenerProxy) {
    this.listenerProxy = listenerProxy;
  }

  public String getMbeanName() {
    return mbeanName;
  }

  public void setMbeanName(String mbeanName) {
    this.mbeanName = mbeanName;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ComponentMetaInfo) {
      ComponentMetaInfo comp = (ComponentMetaInfo) o;
      // Matches by service name and component name, the same two values hashCode uses; both sides
      // need a non-null service.
      if (Objects.equals(comp.getService().getName(), service.getName()) && Objects.equals(comp.getName(), name)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null service name reads as "null" instead of throwing.
    return (service.getName() + name).hashCode();
  }

}
