package argos.util.graph;

import java.util.List;

/**
 * A node in a dependency graph, as {@link Graph} walks it. Nodes are ordered so that each one
 * comes after the nodes it depends on.
 */
public interface Node extends Comparable<Node> {

	/**
	 * Running.compareTo breaks ties between nodes of equal depth by this name.
	 */
	public String getName();

	/**
	 * The nodes that this node depends on.
	 */
	public List<Node> getThisDependsOn();
}
