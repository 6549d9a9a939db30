package cymenia.infrastructure.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds every route (a path that visits no node twice) between two nodes of a
 * directed graph of GraphObjects.
 */
public class RouteSearcher {

	public RouteSearcher(Collection<? extends GraphObject> objects) {
		for (GraphObject object : objects) {
			relations.put(object, new ArrayList<GraphObject>());
		}
	}

	/**
	 * Adds the directed relation from - to.
	 */
	public void addRelation(GraphObject from, GraphObject to) {
		List<GraphObject> toObjects = relations.get(from);
		if (toObjects == null) {
			toObjects = new ArrayList<GraphObject>();
			relations.put(from, toObjects);
		}
		if (!toObjects.contains(to)) {
			toObjects.add(to);
		}
	}

	/**
	 * @return every route from start to end, both included
	 */
	public List<List<GraphObject>> getRoutes(GraphObject start, GraphObject end) {
		return getRoutes(start, end, -1);
	}

	/**
	 * @param maxDepth the most relations a route may have, -1 for no limit
	 * @return every route from start to end, both included
	 */
	public List<List<GraphObject>> getRoutes(GraphObject start, GraphObject end, int maxDepth) {
		List<List<GraphObject>> routes = new ArrayList<List<GraphObject>>();
		if (start == null || end == null) {
			return routes;
		}
		Set<GraphObject> visited = new LinkedHashSet<GraphObject>();
		visited.add(start);
		search(start, end, maxDepth, visited, routes);
		return routes;
	}

	private void search(GraphObject current, GraphObject end, int maxDepth, Set<GraphObject> visited,
			List<List<GraphObject>> routes) {
		if (current.equals(end)) {
			routes.add(new ArrayList<GraphObject>(visited));
			return;
		}
		if (maxDepth >= 0 && visited.size() > maxDepth) {
			return;
		}
		List<GraphObject> toObjects = relations.get(current);
		if (toObjects == null) {
			return;
		}
		for (GraphObject next : toObjects) {
			if (next.isVisited(visited)) {
				continue;
			}
			visited.add(next);
			search(next, end, maxDepth, visited, routes);
			visited.remove(next);
		}
	}

	private Map<GraphObject, List<GraphObject>> relations = new HashMap<GraphObject, List<GraphObject>>();
}
