/*
 * Builds the message for a dependency cycle by walking the nodes on it in list order.
 */
package argos.metadata;

import argos.util.graph.Node;

import java.util.List;

public class CircleException extends Exception {
  private static final long serialVersionUID = 1L;
  private String message;

  public CircleException(List<Node> circle) {
    message = createExceptionMessage(circle);
  }

  @Override
  public String getMessage() {
    return message;
  }

  public static String createExceptionMessage(List<Node> circle) {
    StringBuilder sb = new StringBuilder();
    sb.append("Circle dependency: ");
    for (Node node : circle) {
      sb.append(node.getName());
      sb.append(" --> ");
    }
    // Repeats the first node to close the loop, so nodes A and B give "Circle dependency: A --> B
    // --> A"; an empty list fails here.
    sb.append(circle.get(0).getName());
    return sb.toString();
  }
}
