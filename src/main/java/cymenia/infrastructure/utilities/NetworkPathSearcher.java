/*
 * Finds a shortest path between two positions on the track network formed by the given elements'
 * links. When both positions lie on one link and the source comes before the destination, a
 * one-edge path is built without any graph. Otherwise a graph of links is built once, on first
 * use, and handed to PathSearcher. Its dijkstra result becomes a list of link edges: a partial
 * first link, whole middle links and a partial last link.
 */
package cymenia.infrastructure.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;

public class NetworkPathSearcher {

	public static NetworkPathSearcher getInstance(Collection<InfrastructureElement> elements) {
		return new NetworkPathSearcher(elements);
	}

	public LinkPath searchShortestPath(RelativePosition source, RelativePosition destination) {

		// The shortcut applies only when the source distance is strictly below the destination's
		// on the same link; equal or reversed distances go through the graph search.
		if (source.getLink().equals(destination.getLink()) && (source.getDistance().getMeter() < destination.getDistance().getMeter())) {
			// create linkPath...
			List<LinkEdge> linkEdges = new ArrayList<LinkEdge>();
			linkEdges.add(LinkEdge.create(source.getLink(), source.getDistance(), destination.getDistance()));
			
			return LinkPath.create(linkEdges);
		}

		// Lazy build: the graph reflects the elements as they are at the first search and is
		// reused for every later call.
		if (this.pathSearcher == null) {
			initialize();
		}
		
		List<Link> links = pathSearcher.dijkstra(source.getLink(), destination.getLink());
		// When no route connects the links, the result is null rather than an empty path.
		if (links == null) {
			return null;
		}
		
		List<LinkEdge> linkEdges = new ArrayList<LinkEdge>();
		linkEdges.add(LinkEdge.createFromStart(source.getLink(), source.getDistance()));
		// Example: links [A, B, C] give a from-source edge on A, a whole edge for B and a
		// to-destination edge on C, so this loop covers only the middle links.
		for (int i = 1; i < links.size() - 1; i++) {
			
			linkEdges.add(LinkEdge.create(links.get(i)));
			
		}
		linkEdges.add(LinkEdge.createToEnd(destination.getLink(), destination.getDistance()));
	
		return LinkPath.create(linkEdges);
	}

	private NetworkPathSearcher(Collection<InfrastructureElement> elements) {
		this.elements = elements;
	}

	private void initialize() {
		List<Link> links = new ArrayList<Link>();
		for (InfrastructureElement element : elements) {
			links.addAll(element.getLinks());
		}

		Map<Link, Map<Link, Double>> distanceMatrix = new HashMap<Link, Map<Link, Double>>();
		for (Link link : links) {

			Map<Link, Double> neighborMap = new HashMap<Link, Double>();

			// Get neighbour of the link...
			Port neighborPort = link.getEndPort().getNeighbour();
			// A link whose end port has no neighbour gets no outgoing edges, but it is still a
			// node in the matrix.
			if (neighborPort != null) {
				// Get links which are directly related to the port...
				// Format -->> neighborLink (Link), distanceInMeter (Double)
				Collection<Link> neighborLinks = neighborPort.getInfrastructureElement()
						.getLinksStartFrom(neighborPort);
				// The weight to each following link is this link's own length, so a path's cost is
				// the sum of the lengths of every link before the last.
				double distanceInMeter = link.getTotalLength().getMeter();

				for (Link neighborLink : neighborLinks) {
					neighborMap.put(neighborLink, distanceInMeter);
				}
			}

			distanceMatrix.put(link, neighborMap);

		}

		this.pathSearcher = new PathSearcher<Link>(distanceMatrix);
	}

	/**
	 * Stays null until the first search that needs the graph.
	 */
	private PathSearcher<Link> pathSearcher = null;
	private Collection<InfrastructureElement> elements;
}
