package cymenia.infrastructure.utilities;

import java.util.Set;

import cymenia.common.IdObject;

/**
 * A node of the graphs searched by the route searchers (stations, edges,
 * aggregated station routes, route nodes).
 */
public abstract class GraphObject extends IdObject {
	private static final long serialVersionUID = 1L;

	/**
	 * @param visited the nodes already on the current search path
	 * @return true, if this node counts as already visited
	 */
	public boolean isVisited(Set<GraphObject> visited) {
		return visited.contains(this);
	}
}
