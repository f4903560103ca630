package argos.metadata;

import argos.util.graph.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of services and components: a named node in the dependency graph that can be running.
 */
public abstract class Running implements Node, Serializable {
  public static final long serialVersionUID = 2807813948753463L;

  protected String name;
  private boolean running;

  /** The nodes that this node depends on. */
  protected List<Node> thisDependsOn = new ArrayList<>();

  /** The nodes that depend on this node. */
  public List<Node> dependsOnThis = new ArrayList<>();

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<Node> getThisDependsOn() {
    return thisDependsOn;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  /**
   * Drops this node's links in both directions.
   */
  public void resetDependencies() {
    // Every linked node must be a Running, or the cast throws. Both neighbour sides drop this node
    // before its own lists are cleared, so no neighbour keeps pointing at it.
    for (Node node : thisDependsOn) {
      ((Running) node).dependsOnThis.remove(this);
    }
    for (Node node : dependsOnThis) {
      ((Running) node).thisDependsOn.remove(this);
    }
    thisDependsOn.clear();
    dependsOnThis.clear();
  }

  /**
   * Start order: a node comes after every node that it depends on, directly or through others,
   * since its chain of dependencies is longer; equal chains are ordered by name.
   */
  @Override
  public int compareTo(Node node) {
    // A node that depends on another always has a greater depth, so the difference alone places it
    // later.
    int diff = depth(this) - depth(node);
    if (diff != 0) {
      return diff;
    }
    // String.valueOf turns a null name into "null", so the tie-break never throws on it.
    return String.valueOf(getName()).compareTo(String.valueOf(node.getName()));
  }

  /**
   * The length of the longest chain of dependencies below the node; the graph has no cycle.
   */
  private static int depth(Node node) {
    int depth = 0;
    // A node without dependencies has depth 0. Depth is recomputed on every call, and a cycle
    // would recurse without end.
    for (Node dependency : node.getThisDependsOn()) {
      depth = Math.max(depth, depth(dependency) + 1);
    }
    return depth;
  }
}
