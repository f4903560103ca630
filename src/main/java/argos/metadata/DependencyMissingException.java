/*
 * Signals a needed service or component that cannot be found.
 */
package argos.metadata;

public class DependencyMissingException extends Exception {

  private static final long serialVersionUID = 1L;

  public DependencyMissingException(String message) {
    super(message);
  }

}
