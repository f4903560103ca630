package argos.util.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements tools needed for parsing lists of graph nodes. The list of Nodes
 * passed in as argument for findCircle should all have a link to all their
 * dependencies.
 * 
 * 
 */
public class Graph {

	/**
	 * Looks for a cycle in given list of Nodes, assumes they all have a link to
	 * their dependencies.
	 * 
	 * @param nodelist
	 *            List of Nodes to search.
	 * @return Returns List<Node> with circle found or <code>null</code> if no
	 *         circle was found.
	 */
	public static List<Node> findCircle(List<?> nodelist) {
		// List containing Nodes in current try for circle
		List<Node> track = new ArrayList<Node>();
		// List keeping track of accepted Nodes that don't give circle
		List<Node> accepted = new ArrayList<Node>();

		List<Node> returnlist = null;

		// track is reused per start node, and accepted persists across start nodes so shared
		// subgraphs are walked once.
		for (int i = 0; i < nodelist.size(); i++) {
			track.clear();
			Node testnode = (Node) nodelist.get(i);
			if (findCircle(testnode, testnode, track, accepted)) {
				// track is returned itself, holding the path from the start node to the repeated
				// node; the cycle may begin partway along it.
				returnlist = track;
				// Forces the loop to end after the first cycle found.
				i = nodelist.size();
			}
		}
		return returnlist;
	}

	/**
	 * Loops through list of Nodes to find a circle. Can be called recursively.
	 * Returns <code>true</code> when one is found.
	 * 
	 * @param startnode
	 *            Node to start testing for circle.
	 * @param currentnode
	 *            Node that is to be added to the list of nodes.
	 * @param track
	 *            <b>List</b> of <b>Node</b>s, currently traversed for circle.
	 * @param accepted
	 *            <b>List</b> of <b>Node</b>s that were verified as not
	 *            producing a circle
	 * @return Returns <code>true</code> when a circle was found,
	 *         <code>false</code> otherwise.
	 */
	private static boolean findCircle(Node startnode, Node currentnode,
			List<Node> track, List<Node> accepted) {

		// trying to test one that was on accepted before
		if (accepted.contains(currentnode)) {
			return false; // it doesn't give circle, stop doing that
		}
		// trying to test one that was on track before
		if (track.contains(currentnode)) {
			// Any node already on the current path means a cycle, not only a return to startnode.
			return true; // circle found!
		}

		track.add(currentnode); // add current node to track
		// and check the nodes that current node depends on
		for (Node downstreamNode : currentnode.getThisDependsOn()) {
			// Returns at once leaving track as is, so the caller sees the path that forms the
			// cycle.
			if (findCircle(startnode, downstreamNode, track, accepted)) {
				return true;
			}
		}

		// current node doesn't give a circle, let it drop from track and add
		// it to accepted
		accepted.add(currentnode);
		// The current node is always last on track here, since deeper calls remove their own node
		// before returning false.
		track.remove(track.size() - 1);
		return false;
	}
}
