/*
 * Signals a required attribute or tag missing from a deploy descriptor.
 */
package argos.metadata;

public class InformationMissingException extends Exception {
  public static final long serialVersionUID = 2807813948753462L;

  public InformationMissingException(String msg) {
    super(msg);
  }
}
