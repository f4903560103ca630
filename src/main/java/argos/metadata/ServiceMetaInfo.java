/*
 * Reads the deploy descriptor from a service jar into the service's name, version, SOAP endpoint,
 * remote file, service-level dependency names and one ComponentMetaInfo per component element.
 * setupDependencies then links the service and its components to others in the list being deployed
 * or, failing that, to services the naming service already knows. getThisDependsOn folds component
 * links into service links for graph walks. createTempFile copies the jar and its bundled
 * libraries into a new temp directory, which cleanUp later removes. Equality and hashing go by
 * name alone, and compareTo puts bang-bang-prefixed services first.
 */
package argos.metadata;

import argos.config.Config;
import argos.deploy.JarClassloader;
import argos.deploy.JarResource;
import argos.naming.NamingService;
import argos.util.Util;
import argos.util.graph.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceMetaInfo extends Running implements Serializable {

  public static final long serialVersionUID = 23947239478293479L;

  private static final Logger logger =
      Logger.getLogger(ServiceMetaInfo.class.getName());

  /**
   * The jar as given; tempFile is the copy made by createTempFile.
   */
  private File orginalFile;
  private File tempFile;
  private File tempDir;

  private String remoteFile;
  private double version;
  private String soapEndPoint;
  private List<File> libraries;
  private List<String> dependencies;
  private List<ComponentMetaInfo> componentMetaInfo;
  /**
   * Transient: set after loading and null after deserialization.
   */
  private transient JarClassloader loader;

  public ServiceMetaInfo(File file) throws ParserConfigurationException, IOException, SAXException,
      InformationMissingException {
    orginalFile = file;
    componentMetaInfo = new ArrayList<>();
    dependencies = new ArrayList<>();
    libraries = new ArrayList<>();

    JarResource jar = new JarResource(file);
    // Null means the jar has no entry under the descriptor name.
    byte[] bytes = jar.getResource(Config.DEPLOY_DESCRIPTOR);
    if (bytes == null) {
      throw new InformationMissingException("Deploy descriptor (deploy.xml) is missing in " + file.getName() + ".");
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities from the deploy descriptor
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder parser = factory.newDocumentBuilder();
    Document document = parser.parse(new ByteArrayInputStream(bytes));
    Element service = document.getDocumentElement();
    name = service.getAttribute("name");
    // A missing attribute reads as an empty string.
    if (name.isEmpty()) {
      throw new InformationMissingException("The service name is missing");
    }

    soapEndPoint = service.getAttribute("SoapEndPoint");

    // This search also finds depend tags inside components; the parent check below keeps only
    // those directly under the service element, leaving the rest to ComponentMetaInfo.
    NodeList elements = service.getElementsByTagName("depend");
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      Element parent = (Element) element.getParentNode();
      if (service.equals(parent)) {
        String on = element.getAttribute("on");
        if (on.isEmpty()) {
          throw new InformationMissingException("Dependency tag is missing on attribute");
        }
        dependencies.add(on);
      }
    }

    String versionTemp = service.getAttribute("version");
    if (versionTemp.isEmpty()) {
      throw new InformationMissingException("The service version is missing");
    }
    // A non-numeric version such as "1.x" throws NumberFormatException, which is not turned into
    // InformationMissingException.
    version = Double.parseDouble(versionTemp);

    elements = service.getElementsByTagName("deploy");
    // Exactly one deploy element must exist anywhere in the descriptor; none and two are both
    // rejected.
    if (elements.getLength() != 1) {
      throw new InformationMissingException("There can only be ONE deploy tag");
    }

    Element deploy = (Element) elements.item(0);
    remoteFile = deploy.getAttribute("remote");

    // A component that fails to parse aborts the whole service.
    NodeList components = service.getElementsByTagName("component");
    for (int i = 0; i < components.getLength(); i++) {
      componentMetaInfo.add(new ComponentMetaInfo(this, (Element) components.item(i)));
    }
  }

  /**
   * Service-level dependencies go first, in this list or among the deployed services; an earlier
   * instance of this service linked to a deployed one is replaced. Then every component is linked.
   */
  public void setupDependencies(List<ServiceMetaInfo> services) throws DependencyMissingException {
    for (String depends : dependencies) {
      boolean found = false;
      for (ServiceMetaInfo service : services) {
        // Services in the list being deployed take precedence over deployed ones with the same
        // name.
        if (depends.equals(service.getName())) {
          thisDependsOn.add(service);
          service.dependsOnThis.add(this);
          found = true;
          break;
        }
      }
      if (!found) {
        // Now, check deployed services
        ServiceMetaInfo service = NamingService.getInstance().getServiceByName(depends, false);
        if (service == null) {
          throw new DependencyMissingException("missing dependency " + depends + ".");
        }
        service.dependsOnThis.remove(this);
        thisDependsOn.add(service);
        service.dependsOnThis.add(this);
      }
    }

    // On failure only component links are reset; the exception then goes to the caller unchanged.
    try {
      for (ComponentMetaInfo meta : componentMetaInfo) {
        meta.setupDependencies(services);
      }

    } catch (DependencyMissingException e) {
      for (ComponentMetaInfo meta : componentMetaInfo) {
        meta.resetDependencies();
      }
      throw e;
    }
  }

  public void setClassLoader(JarClassloader loader) {
    this.loader = loader;
  }

  public JarClassloader getClassLoader() {
    return loader;
  }

  public void addComponentMetaInfo(ComponentMetaInfo component) {
    componentMetaInfo.add(component);
  }

  public List<ComponentMetaInfo> getComponentMetaInfo() {
    List<ComponentMetaInfo> list = new ArrayList<>();
    for (ComponentMetaInfo temp : componentMetaInfo) {
      list.add(temp);
    }
    return list;
  }

  public List<File> getLibraries() {
    List<File> list = new ArrayList<>();
    for (File temp : libraries) {
      list.add(temp);
    }
    return list;
  }

  public boolean createTempFile() {
    // The directory is the temp folder, then the service name followed by the current time in
    // milliseconds.
    String dir = Config.get(Config.TEMP_FOLDER) + "/" + getName() + System.currentTimeMillis();
    tempDir = new File(dir);
    tempDir.mkdir();
    tempFile = new File(dir + "/" + orginalFile.getName());
    try {
      Util.copyFile(orginalFile, tempFile);
    } catch (IOException e) {
      logger.log(Level.SEVERE,
          "Unable to copy " + orginalFile.getName() + " to temp dir: "
          + e.getMessage(), e);
      // Each failure removes what was written and reports false instead of throwing.
      Util.cleanDir(tempDir);
      return false;
    }

    File libDir = new File(dir + "/lib");
    libDir.mkdir();

    try {
      // Replaces the library list with the files extracted from the jar's lib entries into the
      // temp directory.
      libraries = Util.extractFromJar(orginalFile, "lib", dir, false);
      if (libraries.isEmpty()) {
        // An empty lib directory is removed again.
        libDir.delete();
      }
      return true;
    } catch (IOException e) {
      logger.log(Level.SEVERE,
          "Unable to extract files from " + orginalFile.getName()
          + " to temp dir: " + e.getMessage(), e);
      Util.cleanDir(tempDir);
      return false;
    }
  }

  public File getTempDir() {
    return tempDir;
  }

  public File getTempFile() {
    return tempFile;
  }

  public ComponentMetaInfo getComponentMetaInfo(String componentName) {
    for (ComponentMetaInfo comp : componentMetaInfo) {
      // First match wins; no match is logged and gives null.
      if (comp.getName().equals(componentName)) {
        return comp;
      }
    }
    logger.severe("Unable to find component " + componentName);
    return null;
  }

  public List<String> getDependencies() {
    // Returns the live list, not a copy as the other getters do.
    return dependencies;
  }

  public String getRemoteFile() {
    return remoteFile;
  }

  public double getVersion() {
    return version;
  }

  public File getFile() {
    return orginalFile;
  }

  public String getSoapEndPoint() {
    return soapEndPoint;
  }

  public void cleanUp() {
    Util.cleanDir(tempDir);
    // cleanDir empties the directory, then delete removes it; tempDir is set only by
    // createTempFile.
    tempDir.delete();
  }

  public static void cleanUpTempFolder() {
    Util.cleanDir(new File(Config.get(Config.TEMP_FOLDER)));
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ServiceMetaInfo) {
      ServiceMetaInfo service = (ServiceMetaInfo) o;
      // Version is ignored, so two versions of one service are equal.
      if (name.equals(service.getName())) {
        return true;
      }

      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  public boolean dependsOn(ServiceMetaInfo service) {

    // Follows dependency names through the naming service recursively, so indirect dependencies
    // count; the match is by identity, not equals.
    for (String s : dependencies) {
      ServiceMetaInfo temp = NamingService.getInstance().getServiceByName(s);
      if (temp != null) {
        if (service == temp) {
          return true;
        }

        if (temp.dependsOn(service)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Drops the links of this service and of its components, so the next wiring starts clean.
   */
  @Override
  public void resetDependencies() {
    super.resetDependencies();
    for (ComponentMetaInfo meta : componentMetaInfo) {
      meta.resetDependencies();
    }
  }

  /**
   * The services that this one depends on, also through the dependencies of its components.
   */
  @Override
  public List<Node> getThisDependsOn() {
    // Starts from the service's own links, then adds each service owning a component that one of
    // this service's components depends on, skipping itself and repeats. E.g. if a component of A
    // needs one in B, B is listed for A.
    List<Node> list = new ArrayList<>(thisDependsOn);
    for (ComponentMetaInfo meta : componentMetaInfo) {
      for (Node node : meta.getThisDependsOn()) {
        ServiceMetaInfo service = ((ComponentMetaInfo) node).getService();
        if (service != this && !list.contains(service)) {
          list.add(service);
        }
      }
    }
    return list;
  }

  @Override
  public int compareTo(Node node) {
    // Bang-bang-prefixed names sort before all others; between two of the same kind the base
    // ordering decides.
    if (name.startsWith(Config.BANG_BANG) && !node.getName().startsWith(Config.BANG_BANG)) {
      return -1;
    } else if (!name.startsWith(Config.BANG_BANG) && node.getName().startsWith(Config.BANG_BANG)) {
      return 1;
    }
    return super.compareTo(node);
  }
}
