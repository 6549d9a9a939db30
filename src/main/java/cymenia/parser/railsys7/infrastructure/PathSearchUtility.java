/*
 * Builds a LinkPath between two relative positions by walking from link to link along a list of
 * node ids. Junctions named in the node ids supply their links in order, and tracks supply the
 * link between their two ports. A track lying between two repeats of the same node id is a
 * reversal point, where the walk turns back along that track. The collected links become edges,
 * trimmed by the start and end distances.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;

public class PathSearchUtility {

	private RSLData rslData;
	private Map<String, InfrastructureElement> junctionMap;

	PathSearchUtility(RSLData rslData, Map<String, InfrastructureElement> junctionMap) {
		this.rslData = rslData;
		this.junctionMap = junctionMap;
	}

	LinkPath parsePath(RelativePosition startPosition, RelativePosition endPosition, List<String> nodeIds) {
		List<Link> links = new ArrayList<Link>();
		// Holds one link per junction, in the order the junctions appear in nodeIds.
		List<Link> junctionLinks = sortJunctionLinks(nodeIds);
		// With no junctions and one shared link, the path is a single edge on that link.
		if (junctionLinks.size() == 0 && startPosition.getLink().equals(endPosition.getLink())) {
			links.add(startPosition.getLink());
			return getPath(links, startPosition, endPosition);
		}
		Port currentPort = startPosition.getLink().getStartPort();
		InfrastructureElement reverseTrack = getReverseTrack(nodeIds);
		int junctionIndex = 0;
		boolean isFinished = false;
		while (!isFinished) {
			Link link = null;
			if (currentPort == null) {
				// Running off the network with no neighbour port ends the search with no path.
				return null;
			}
			if (currentPort.getInfrastructureElement() instanceof Track) {
				// Tracks have ports 1 and 2, so entering at port 2 takes the link from 2 to 1.
				int otherPortNumber = (currentPort.getNumber() == 1) ? 2 : 1;
				link = currentPort.getInfrastructureElement().findLink(currentPort.getNumber(), otherPortNumber);
			} else {
				// Each non-track element uses the next junction link, so the junction order must
				// match the order of the walk.
				link = junctionLinks.get(junctionIndex);
				junctionIndex++;
			}
			Port otherPort = link.getEndPort();
			links.add(link);
			if (link.equals(endPosition.getLink())) {
				isFinished = true;
			} else {
				// On the reversal track, the walk adds the opposite-direction link and continues
				// from the neighbour of the port it entered by, heading back.
				if (reverseTrack != null && reverseTrack.equals(currentPort.getInfrastructureElement())) {
					link = currentPort.getInfrastructureElement().findLink(otherPort.getNumber(),
							currentPort.getNumber());
					links.add(link);
					if (link.equals(endPosition.getLink())) {
						isFinished = true;
					} else {
						currentPort = currentPort.getNeighbour();
					}
				} else {
					currentPort = otherPort.getNeighbour();
				}
			}
		}
		return getPath(links, startPosition, endPosition);
	}

	private LinkPath getPath(List<Link> links, RelativePosition startPosition, RelativePosition endPosition) {
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		// The first edge starts at the start distance, the last ends at the end distance, and
		// middle links are whole; a single link gets both distances.
		if (links.size() > 1) {
			edges.add(LinkEdge.createFromStart(links.get(0), startPosition.getDistance()));
			for (int i = 1; i < links.size() - 1; i++) {
				edges.add(LinkEdge.create(links.get(i)));
			}
			edges.add(LinkEdge.createToEnd(links.get(links.size() - 1), endPosition.getDistance()));
		} else if (links.size() == 1) {
			edges.add(
					LinkEdge.create(links.get(0), startPosition.getDistance(), endPosition.getDistance()));
		}
		return LinkPath.create(edges);
	}
	
	private InfrastructureElement getReverseTrack(List<String> nodeIds) {
		// For nodeIds [A,B,T,B], i=3 matches j=1, and T is returned if it is in the object map.
		for (int i = 1; i < nodeIds.size(); i++) {
			for (int j = i - 1; j >= 0; j--) {
				if (nodeIds.get(i).equals(nodeIds.get(j))) {
					for (int k = j + 1; k < i; k++) {
						InfrastructureObject obj = rslData.getObjectMap().get(nodeIds.get(k));
						if (obj != null) {
							return obj.getElement();
						}
					}
				}
			}
		}
		return null;
	}

	private List<Link> sortJunctionLinks(List<String> nodeIds) {
		List<Link> links = new ArrayList<Link>();
		List<Integer> indexList = new ArrayList<Integer>();
		List<InfrastructureElement> junctions = new ArrayList<InfrastructureElement>();
		for (int i = 0; i < nodeIds.size(); i++) {
			InfrastructureElement junction = junctionMap.get(nodeIds.get(i));
			if (junction != null) {
				junctions.add(junction);
				indexList.add(i);
			}
		}
		for (int i = 0; i < junctions.size(); i++) {
			InfrastructureElement junction = junctions.get(i);
			int index = indexList.get(i);
			int startPortNumber = 0;
			int endPortNumber = 0;
			// The port mapped to the previous node id is the entry and the one mapped to the next
			// is the exit; a port number of 0 means not yet found, and a junction with either
			// unmatched adds no link.
			for (Port port : junction.getPorts()) {
				if (rslData.getPortMap().get(port).equals(nodeIds.get(index - 1))) {
					startPortNumber = port.getNumber();
				}
				if (rslData.getPortMap().get(port).equals(nodeIds.get(index + 1))) {
					endPortNumber = port.getNumber();
				}
				if (startPortNumber != 0 && endPortNumber != 0) {
					links.add(junction.findLink(startPortNumber, endPortNumber));
					break;
				}
			}
		}
		return links;
	}

}
