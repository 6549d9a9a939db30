package cymenia.infrastructure.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Shortest paths in a directed graph given by the distances from each node to
 * its successors.
 */
public class PathSearcher<T> {

	public PathSearcher(Map<T, Map<T, Double>> distanceMatrix) {
		this.distanceMatrix = distanceMatrix;
	}

	/**
	 * @return the nodes of the shortest path from source to target, both
	 *         included, or null if the target cannot be reached
	 */
	public List<T> dijkstra(T source, T target) {
		Map<T, Double> distances = new HashMap<T, Double>();
		Map<T, T> previous = new HashMap<T, T>();
		Set<T> settled = new HashSet<T>();
		PriorityQueue<Candidate> queue = new PriorityQueue<Candidate>();

		distances.put(source, 0.0);
		queue.add(new Candidate(source, 0.0));
		while (!queue.isEmpty()) {
			Candidate candidate = queue.poll();
			// A node is queued again each time a shorter distance is found; only its first poll,
			// which has the smallest distance, is used.
			if (!settled.add(candidate.node)) {
				continue;
			}
			if (candidate.node.equals(target)) {
				break;
			}
			// A node with no row in the matrix has no successors.
			Map<T, Double> successors = distanceMatrix.get(candidate.node);
			if (successors == null) {
				continue;
			}
			for (Map.Entry<T, Double> entry : successors.entrySet()) {
				double distance = candidate.distance + entry.getValue();
				Double known = distances.get(entry.getKey());
				// Only a strictly shorter distance replaces a known one. For A->B 2, B->C 1 and
				// A->C 5, C is first set to 5 from A; after B settles at 2, C gets 3 with B as its
				// previous node, and the path is A, B, C.
				if (known == null || distance < known) {
					distances.put(entry.getKey(), distance);
					previous.put(entry.getKey(), candidate.node);
					queue.add(new Candidate(entry.getKey(), distance));
				}
			}
		}

		// A target that was never settled cannot be reached. If source equals target, the result
		// is just [source].
		if (!settled.contains(target)) {
			return null;
		}
		List<T> path = new ArrayList<T>();
		// Walks the previous links back from the target and stops at the source; the list is then
		// reversed into source-to-target order.
		for (T node = target; node != null; node = previous.get(node)) {
			path.add(node);
			if (node.equals(source)) {
				break;
			}
		}
		Collections.reverse(path);
		return path;
	}

	private class Candidate implements Comparable<Candidate> {
		private final T node;
		private final double distance;

		Candidate(T node, double distance) {
			this.node = node;
			this.distance = distance;
		}

		@Override
		public int compareTo(Candidate other) {
			return Double.compare(distance, other.distance);
		}
	}

	private Map<T, Map<T, Double>> distanceMatrix;
}
