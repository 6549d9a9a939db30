/*
 * Treats an ordered list of LinkEdge pieces, each a stretch of one link between two distances, as
 * one route. Length, coordinates and distances along the route are found by walking the edges in
 * order and summing their meters. append grows the route only when the new edge continues from the
 * current end, while getForwardPartialPath and getBackwardPartialPath cut a window around a
 * position and may run past the route's ends along links reached through a port with exactly one
 * onward link. The edges list is the only state, changed in place by append. equals and hashCode
 * both go through packEdges, so zero-length edges never make two routes differ.
 */
package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Coordinate;
import cymenia.units.Length;

public class LinkPath implements IPath {
	/**
	 * Gives an empty path that takes whatever edges the first append supplies.
	 */
	public static LinkPath create() {
		return new LinkPath(new ArrayList<>());
	}

	/**
	 * The given list is stored as is, so the caller and the path share it; if the list cannot be
	 * modified, append will throw when it adds to it.
	 */
	public static LinkPath create(List<LinkEdge> edges) {
		return new LinkPath(edges);
	}

	/**
	 * Only the list is new: appending to the copy leaves the source path unchanged, but both hold
	 * the same LinkEdge objects.
	 */
	public static LinkPath copyFromPath(LinkPath path) {
		List<LinkEdge> newEdges = new ArrayList<>();
		newEdges.addAll(path.getEdges());

		return new LinkPath(newEdges);
	}

	private LinkPath(List<LinkEdge> edges) {
		this.edges = edges;
	}

	@Override
	public List<LinkEdge> getEdges() {
		// Read-only view of the live list, so later appends show through a view taken earlier.
		return Collections.unmodifiableList(edges);
	}

	@Override
	public Length getLength() {
		// An empty path yields a length of zero meters.
		double meter = 0;
		for (LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	@Override
	public RelativePosition getStartPosition() {
		// Null marks an empty path; callers such as toString and findFirstPosition pass it on.
		if (getEdges().size() > 0)
			return getEdges().get(0).getStartPosition();
		return null;
	}

	@Override
	public RelativePosition getEndPosition() {
		if (getEdges().size() > 0)
			return getEdges().get(getEdges().size() - 1).getEndPosition();
		return null;
	}

	@Override
	public boolean append(IPath path) {
		// Other IPath kinds are refused and this path stays unchanged.
		if (!(path instanceof LinkPath))
			return false;

		// An empty path adopts all of the other path's edges without checking that they connect to
		// each other.
		if (this.edges.size() == 0) {
			this.edges.addAll(((LinkPath) path).getEdges());
			return true;
		}

		// Snapshot for rollback: each edge goes through append(IEdge), and if any one is refused
		// the list is restored, so the whole path is added or nothing is. This local list hides
		// the field of the same name.
		List<LinkEdge> edges = new ArrayList<>();
		edges.addAll(this.edges);

		for (IEdge edge : path.getEdges()) {
			if (append(edge) == false) {
				this.edges.clear();
				this.edges.addAll(edges);
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean append(IEdge edge) {
		// The first edge is cast without a check, so any IEdge that is not a LinkEdge throws
		// ClassCastException here.
		if (getEdges().size() == 0) {
			edges.add((LinkEdge) edge);
			return true;
		}

		// The new edge starts exactly where the path ends, so the last edge is replaced by one
		// merged edge from its start distance to the new edge's end distance; for example, a last
		// edge at 10..40 m plus a new edge at 40..70 m gives a single edge at 10..70 m.
		if (getEndPosition().equals(edge.getStartPosition())) {
			LinkEdge newEdge = LinkEdge.create(getEndPosition().getLink(),
					getEdges().get(getEdges().size() - 1).getStartPosition().getDistance(), edge.getEndPosition().getDistance());
			edges.remove(getEdges().size()-1);
			edges.add(newEdge);
			return true;
		}

		// Crossing into the next link: the last edge must reach its link's full length, and that
		// link's end-port neighbour must be the new link's start port, where the new edge begins
		// at 0 m. For example, a last edge at 0..100 m on a 100 m link followed by a next-link
		// edge at 0..30 m.
		if (getEndPosition().getLink().getEndPort().getNeighbour() != null
				&& getEndPosition().getLink().getEndPort().getNeighbour().equals(edge.getStartPosition().getLink().getStartPort())
				&& getEndPosition().getDistance().equals(getEndPosition().getLink().getTotalLength())
				&& edge.getStartPosition().getDistance().equals(Length.fromMeter(0))) {
			edges.add((LinkEdge) edge);
			return true;
		}
		// The edge starts at the reverse of the current end position.
		if (getEndPosition().getReverse().equals(edge.getStartPosition())) {
			edges.add((LinkEdge) edge);
			return true;
		}
		// The edge starts on the reverse of the current end link.
		if (getEndPosition().getLink().getReverse().equals(edge.getStartPosition().getLink())) {
			edges.add((LinkEdge) edge);
			return true;
		}
		// No joining rule matched, so the path is left unchanged.
		return false;
	}

	@Override
	public OverlapType getOverlapType(IPath otherPath) {
		// Every edge is compared with every edge of the other path, and distinct non-NONE results
		// are kept in the order first seen.
		OverlapType firstOverlap = OverlapType.NONE;
		OverlapType lastOverlap = OverlapType.NONE;
		LinkedHashSet<OverlapType> overlapSet = new LinkedHashSet<OverlapType>();

		for (int i = 0; i < edges.size(); i++) {
			IEdge edge1 = edges.get(i);
			for (int j = 0; j < otherPath.getEdges().size(); j++) {
				IEdge edge2 = otherPath.getEdges().get(j);
				OverlapType type = edge1.getOverlapType(edge2);

				if (!type.equals(OverlapType.NONE)) {
					// OPPOSING counts only if the other path's last element appears among this
					// path's edges 0..i; otherwise the whole comparison ends at once as CROSSING.
					if (type.equals(OverlapType.OPPOSING)) {
						// Means at least one track is overlapping
						boolean isCompleteOppositing = false;
						InfrastructureElement lastElementInOtherPath = ((LinkEdge) otherPath.getEdges().get(otherPath.getEdges().size() - 1))
							.getLink().getInfrastructureElement();
						for (int k = 0; k <= i; k++) {
							if (lastElementInOtherPath
								.equals(getEdges().get(k).getLink().getInfrastructureElement())) {
								isCompleteOppositing = true;
								break;
							}
						}
						if (!isCompleteOppositing) {
							return OverlapType.CROSSING;
						}
					}
					overlapSet.add(type);
				}
			}
		}

		// With no overlap the result is NONE, and with one kind of overlap it is that kind.
		if (overlapSet.size() == 0)
			return OverlapType.NONE;
		if (overlapSet.size() == 1)
			return (OverlapType) overlapSet.toArray()[0];

		// With two or more kinds, only the first and the last seen decide the result.
		firstOverlap = (OverlapType) overlapSet.toArray()[0];
		lastOverlap = (OverlapType) overlapSet.toArray()[overlapSet.size() - 1];

		if (lastOverlap.equals(firstOverlap)) {
			return lastOverlap;
		}
		// A FOLLOWING or EXITING start lets the last kind decide.
		if (firstOverlap.equals(OverlapType.FOLLOWING)) {
			return lastOverlap;
		}
		if (firstOverlap.equals(OverlapType.EXITING)) {
			return lastOverlap;
		}
		// MERGING then FOLLOWING stays MERGING, and MERGING then EXITING becomes CROSSING; for
		// example, the set {MERGING, EXITING} yields CROSSING.
		if (firstOverlap.equals(OverlapType.MERGING)) {
			if (lastOverlap.equals(OverlapType.FOLLOWING))
				return OverlapType.MERGING;
			if (lastOverlap.equals(OverlapType.EXITING))
				return OverlapType.CROSSING;
		}
		// Any other combination is settled by the last kind seen.
		return lastOverlap;
	}

	/**
	 * Finds the first edge whose cumulative end reaches the distance and asks it for the offset
	 * inside it. With edges of 50 m and 30 m, a distance of 65 m gives the second edge at 15 m,
	 * and exactly 50 m gives the first edge at 50 m. Past the total length the result is null.
	 */
	public Coordinate getCoordinate(Length distance) {
		double currentMeter = 0.0;
		for (LinkEdge edge : edges) {
			double edgeMeter = edge.getLength().getMeter();
			if ((currentMeter + edgeMeter) >= distance.getMeter()) {
				return edge.getCoordinate(Length.fromMeter(distance.getMeter() - currentMeter));
			}
			currentMeter += edgeMeter;
		}
		return null;
	}

	/**
	 * Builds the tail from the first edge on start's link, trimmed to begin at start's distance,
	 * and copies every later edge with the same distances. If start's link never occurs, the
	 * result is an empty path rather than null.
	 */
	public LinkPath getPartialPath(RelativePosition start) {
		List<LinkEdge> edges = new ArrayList<>();

		for (int i = 0; i < getEdges().size(); i++) {
			LinkEdge linkEdge = getEdges().get(i);
			if (edges.size() == 0) {
				if (linkEdge.getLink().equals(start.getLink()))
					edges.add(LinkEdge.create(start.getLink(), start.getDistance(), linkEdge.getEndPosition().getDistance()));
			}
			else {
				edges.add(LinkEdge.create(linkEdge.getLink(), linkEdge.getStartPosition().getDistance(), linkEdge.getEndPosition().getDistance()));
			}
		}
		return LinkPath.create(edges);
	}

	/**
	 * Cuts the stretch between start and end. Start must be found first, and end only after it in
	 * edge order, except on a shared link.
	 */
	public LinkPath getPartialPath(RelativePosition start, RelativePosition end) {
		List<LinkEdge> edges = new ArrayList<>();

		for (int i = 0; i < getEdges().size(); i++) {
			LinkEdge linkEdge = getEdges().get(i);
			if (edges.size() == 0) {
				if (linkEdge.getLink().equals(start.getLink())) {
					if (linkEdge.getLink().equals(end.getLink())) {
						// When both positions are on the same link with end not behind start, one
						// edge covers them. If end is behind start, the path is taken to come back
						// to this link later, so the cut goes on to a later edge.
						if (end.getDistance().getMeter() >= start.getDistance().getMeter()) {
							edges.add(LinkEdge.create(start.getLink(), start.getDistance(), end.getDistance()));
							return LinkPath.create(edges);
						} else
							edges.add(LinkEdge.createFromStart(start.getLink(), start.getDistance()));
					} else
						edges.add(LinkEdge.create(start.getLink(), start.getDistance(),
							linkEdge.getEndPosition().getDistance()));
				}
			}
			else {
				// A later edge on end's link is cut at end's distance, and that ends the search.
				if (linkEdge.getLink().equals(end.getLink())) {
					edges.add(LinkEdge.create(end.getLink(),
						linkEdge.getStartPosition().getDistance(), end.getDistance()));
					return LinkPath.create(edges);
				}

				// Edges between the first and the last are reused as the same objects.
				edges.add(linkEdge);
			}
		}
		// Null when start is not on the path or end is not found after it.
		return null;
	}

	/**
	 * Collects the element of each pair of adjacent edges whose links belong to the same
	 * infrastructure element. An element appears once per such pair, so it can appear more than
	 * once.
	 */
	public List<InfrastructureElement> getReverseTracks() {
		List<InfrastructureElement> tracks = new ArrayList<>();

		for (int i=0; i<edges.size()-1; i++) {
			if (edges.get(i).getLink().getInfrastructureElement().equals(edges.get(i+1).getLink().getInfrastructureElement())) {
				tracks.add(edges.get(i).getLink().getInfrastructureElement());
			}
		}
		return tracks;
	}

	/**
	 * Return the path covering the wanted length forward from the given position,
	 * 	extended along uniquely connected links if this path is too short.
	 *
	 * If the position is not on this path,
	 * we will return null.
	 *
	 * @param position Initial relative position
	 * @param length	Wanted length
	 */
	public LinkPath getForwardPartialPath(RelativePosition position, Length length) {
		return getForwardPartialPath(position, length, false);
	}

	/**
	 * This method try to return the path covering the wanted length
	 * 	forward from the given position.
	 *
	 * If isOnlyValidLength is set, only the part inside this path is returned;
	 * otherwise the path is extended along uniquely connected links.
	 */
	public LinkPath getForwardPartialPath(RelativePosition position, Length length, boolean isOnlyValidLength) {
		// First phase: walk this path from the edge on position's link, adding whole edges until
		// the wanted length falls inside one of them.
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		double totalMeter = 0;

		for (LinkEdge edge : this.edges) {
			if (edges.size() == 0) {
				if (edge.getLink().equals(position.getLink())) {
					double currentMeter = edge.getEndPosition().getDistance().getMeter() - position.getDistance().getMeter();
					// Differences under 1e-6 m count as equal, so rounding cannot make the room
					// left look slightly short; 99.9999999 m left against 100 m wanted counts as
					// 100 m.
					if (Math.abs(currentMeter - length.getMeter()) < Math.abs(1.0e-6)) {
						currentMeter = length.getMeter();
					}
					// Everything fits on the first edge, giving one edge from the position to
					// position plus length.
					if (currentMeter >= length.getMeter()) {
						edges.add(LinkEdge.create(edge.getLink(), position.getDistance(), Length.fromMeter(position.getDistance().getMeter() + length.getMeter())));
						return new LinkPath(edges);
					}
					edges.add(LinkEdge.create(edge.getLink(), position.getDistance(), edge.getEndPosition().getDistance()));
					totalMeter += currentMeter;
				}
			}
			else {
				double currentMeter = edge.getLength().getMeter();
				// A later edge that reaches the length is cut at its start plus what is still
				// missing. For example, after 30 m collected with 50 m wanted, an edge at 20..80 m
				// becomes 20..40 m.
				if ((currentMeter + totalMeter >= length.getMeter())
							|| (Math.abs(currentMeter + totalMeter - length.getMeter()) < Math.abs(1.0e-6))) {
					edges.add(LinkEdge.create(edge.getLink(), edge.getStartPosition().getDistance(),
							Length.fromMeter(edge.getStartPosition().getDistance().getMeter() + length.getMeter() - totalMeter)));
					return new LinkPath(edges);
				}

				edges.add(LinkEdge.create(edge.getLink(), edge.getStartPosition().getDistance(), edge.getEndPosition().getDistance()));
				totalMeter += currentMeter;
			}
		}

		/*
		 *		If we can find a path to cover the length, return it.
		 *	Otherwise, we separate to two case:
		 *		the first one is to return the path based on length we got
		 *		the second one is to return the path extended along uniquely connected links
		 */
		if (edges.size() == 0) {
			// Position's link is not on this path.
			return null;
		}
		else if (isOnlyValidLength) {
			// The caller asked for no extension, so the path may be shorter than the length.
			return new LinkPath(edges);
		}

		/*
		 *		Add the rest of the end link of current path to cover the length
		 */
		Link link = edges.get(edges.size() - 1).getLink();
		LinkEdge lastEdge = edges.get(edges.size() - 1);
		double endMeter = lastEdge.getEndPosition().getDistance().getMeter();
		if (endMeter < link.getTotalLength().getMeter()) {
			double restMeter = link.getTotalLength().getMeter() - endMeter;

			if (totalMeter + restMeter >= length.getMeter()) {
				edges.set(edges.size() - 1, LinkEdge.create(link, lastEdge.getStartPosition().getDistance(), Length.fromMeter(endMeter + length.getMeter() - totalMeter)));
				return new LinkPath(edges);
			}
			totalMeter += restMeter;
			edges.set(edges.size() - 1, LinkEdge.create(link, lastEdge.getStartPosition().getDistance(), link.getTotalLength()));
		}

		/*
		 *		There is no split on end link of current path, we will find nearest path connected from end link.
		 * 	If there isn't a unique path connected to end link, we will return current edges.
		 */
		while (totalMeter < length.getMeter()) {
			// Third phase: follow the end port's neighbour and go on only when exactly one link
			// starts from that port; at a branch or a dead end, the shorter path is returned.
			Port nextPort = link.getEndPort().getNeighbour();
			if (nextPort != null && nextPort.getInfrastructureElement().getLinksStartFrom(nextPort).size() == 1)
				link = nextPort.getInfrastructureElement().getLinksStartFrom(nextPort).get(0);
			else
				return new LinkPath(edges);
			double currentMeter = link.getTotalLength().getMeter();
			if (currentMeter + totalMeter >= length.getMeter()) {
				// The final link gets only the meters still missing.
				edges.add(LinkEdge.createToEnd(link, Length.fromMeter(length.getMeter() - totalMeter)));
				return new LinkPath(edges);
			}

			edges.add(LinkEdge.create(link));
			totalMeter += currentMeter;
		}

		return null;
	}

	/**
	 * Return the path backward covering the wanted length up to the given position,
	 * 	extended along uniquely connected links if this path is too short.
	 *
	 * If the position is not on this path,
	 * we will return null.
	 *
	 * @param position Initial relative position
	 * @param length	Wanted length
	 */
	public LinkPath getBackwardPartialPath(RelativePosition position, Length length) {
		List<LinkEdge> partialPathEdges = new ArrayList<LinkEdge>();

		// When the whole path is shorter than wanted and contains position, the result runs from
		// the path's start to position and is not extended before the start.
		if ((this.getLength().compareTo(length) < 0) && include(position)) {
			partialPathEdges.addAll(edges);
			return LinkPath.create(partialPathEdges).getPartialPath(this.getStartPosition(), position);
		}

		double totalMeter = 0;
		// Walks the edges from last to first and inserts at index 0, so the result stays in travel
		// order.
		for (int i=edges.size()-1; i>=0; i--) {
			LinkEdge edge = edges.get(i);
			if (partialPathEdges.size() == 0) {
				if (edge.getLink().equals(position.getLink())) {
					double meter = position.getDistance().getMeter() - edge.getStartLength().getMeter();
					// Fits on position's own edge; for example, an edge at 10..90 m with position
					// at 70 m and 40 m wanted gives 30..70 m.
					if (meter >= length.getMeter()) {
						partialPathEdges.add(LinkEdge.create(edge.getLink(), Length.fromMeter(position.getDistance().getMeter() - length.getMeter()), position.getDistance()));
						return new LinkPath(partialPathEdges);
					}
					partialPathEdges.add(0, LinkEdge.create(edge.getLink(), edge.getStartLength(), position.getDistance()));
					totalMeter += meter;
				}
			}
			else {
				double currentMeter = edge.getLength().getMeter();
				if (currentMeter + totalMeter >= length.getMeter()) {
					// An earlier edge supplying the rest begins at its start plus its length plus
					// the meters collected minus the length wanted; an edge at 0..50 m with 30 m
					// collected and 60 m wanted begins at 20 m.
					partialPathEdges.add(0, LinkEdge.createFromStart(edge.getLink(), Length.fromMeter(edge.getStartLength().getMeter() + currentMeter + totalMeter - length.getMeter())));
					return new LinkPath(partialPathEdges);
				}

				partialPathEdges.add(0, LinkEdge.create(edge));
				totalMeter += currentMeter;
			}
		}

		// Position's link is not on this path.
		if (partialPathEdges.size() == 0) {
			return null;
		}

		/*
		 *		Add first elements of link path to cover the length
		 */
		Link link = edges.get(0).getLink();
		if (edges.get(0).getStartPosition().getDistance().getMeter() > 0.0) {
			double startMeter = edges.get(0).getStartPosition().getDistance().getMeter();

			if (totalMeter + startMeter >= length.getMeter()) {
				partialPathEdges.add(0, LinkEdge.create(link, Length.fromMeter(startMeter+totalMeter-length.getMeter()) ,Length.fromMeter(startMeter)));
				return new LinkPath(partialPathEdges);
			}
			totalMeter += startMeter;
			partialPathEdges.add(0, LinkEdge.createToEnd(link, Length.fromMeter(startMeter)));
		}

		/*
		 *		There is no split outside current path, we will find nearest path connected from start link.
		 * 	If there isn't a unique path connected to start link, we will return current edges.
		 */
		while (totalMeter < length.getMeter()) {
			// Follows the start port's neighbour backward and goes on only when exactly one link
			// ends at that port.
			Port nextPort = link.getStartPort().getNeighbour();
			if (nextPort != null && nextPort.getInfrastructureElement().getLinksEndTo(nextPort).size() == 1) {
				link = nextPort.getInfrastructureElement().getLinksEndTo(nextPort).get(0);
			}
			else
				return new LinkPath(partialPathEdges);

			double currentMeter = link.getTotalLength().getMeter();
			if (currentMeter + totalMeter >= length.getMeter()) {
				// The earliest link is cut so that it supplies exactly the missing meters up to
				// its end; a 100 m link with 70 m collected and 90 m wanted begins at 80 m.
				partialPathEdges.add(0, LinkEdge.createFromStart(link, Length.fromMeter(currentMeter+totalMeter-length.getMeter())));
				return new LinkPath(partialPathEdges);
			}

			partialPathEdges.add(0, LinkEdge.create(link));
			totalMeter += currentMeter;
		}

		return null;
	}

	/**
	 * Gives the distance from the path's start to the first place where position lies on the path,
	 * at or beyond refDistance when that is given. Edges on other links add their full length.
	 */
	public Length findFirstDistance(RelativePosition position, Length refDistance) {
		double meter = 0.0;

		for (LinkEdge edge : getEdges()) {
			if (!position.getLink().equals(edge.getLink())) {
				meter += edge.getLength().getMeter();
				continue;
			}

			double edgeDistance = position.getDistance().getMeter();

			// Positions within 1e-6 m of an edge bound are snapped to it, so boundary points count
			// as inside.
			if (Math.abs(edgeDistance - edge.getStartPosition().getDistance().getMeter()) < 1.0e-6) {
				edgeDistance = edge.getStartPosition().getDistance().getMeter();
			}
			if (Math.abs(edgeDistance - edge.getEndPosition().getDistance().getMeter()) < 1.0e-6) {
				edgeDistance = edge.getEndPosition().getDistance().getMeter();
			}

			if (edgeDistance <= edge.getEndPosition().getDistance().getMeter()
						&& edgeDistance >= edge.getStartPosition().getDistance().getMeter() ) {
				// For example, with 50 m of earlier edges, an edge at 20..80 m and position at 35
				// m, the result is 50 + 15 = 65 m.
				double requiredMeter = meter + edgeDistance - edge.getStartPosition().getDistance().getMeter();
				// A match before refDistance is skipped so that a later visit of the same link can
				// be found.
				if ((refDistance == null) || (requiredMeter >= refDistance.getMeter())) {
					return Length.fromMeter(requiredMeter);
				}
				meter += edge.getLength().getMeter();
			}
		}
		// Null when no visit satisfies position and refDistance.
		return null;
	}

	public Length findFirstDistance(InfrastructureObject object) {
		return findFirstDistance(object, null);
	}

	public Length findFirstDistance(InfrastructureObject object, Length refDistance) {
		double meter = 0.0;

		for (LinkEdge edge : getEdges()) {
			// If the object has no position on this edge's link, its first listed position is
			// used, and if that lies on another link the edge only adds to the running distance.
			RelativePosition position = object.getPosition(edge.getLink());
			if (position == null)
				position = object.getPositions().get(0);

			if (!position.getLink().equals(edge.getLink())) {
				meter += edge.getLength().getMeter();
				continue;
			}

			double edgeDistance = position.getDistance().getMeter();

			if (Math.abs(edgeDistance - edge.getStartPosition().getDistance().getMeter()) < 1.0e-6) {
				edgeDistance = edge.getStartPosition().getDistance().getMeter();
			}
			if (Math.abs(edgeDistance - edge.getEndPosition().getDistance().getMeter()) < 1.0e-6) {
				edgeDistance = edge.getEndPosition().getDistance().getMeter();
			}

			if (edgeDistance <= edge.getEndPosition().getDistance().getMeter()
						&& edgeDistance >= edge.getStartPosition().getDistance().getMeter() ) {
				double requiredMeter = meter + edgeDistance - edge.getStartPosition().getDistance().getMeter();
				if ((refDistance == null) || (requiredMeter >= refDistance.getMeter())) {
					return Length.fromMeter(requiredMeter);
				}
				meter += edge.getLength().getMeter();
			}
		}
		return null;
	}

	public RelativePosition findFirstPosition(InfrastructureObject object) {
		// The search starts at the path's start; an empty path gives null.
		return findFirstPosition(object, getStartPosition());
	}

	public RelativePosition findFirstPosition(InfrastructureObject object, RelativePosition refPos) {
		// Set once the edge holding refPos is reached, and never reset, so only that edge and
		// later ones can match.
		boolean isReachedTrainHead = false;

		for (LinkEdge edge : getEdges()) {
			if (edge.getLink().equals(refPos.getLink()) && edge.getStartPosition().getDistance().getMeter() <= refPos.getDistance().getMeter()
					&& edge.getEndPosition().getDistance().getMeter() >= refPos.getDistance().getMeter()) {
				isReachedTrainHead = true;
			}

			RelativePosition pos = object.getPosition(edge.getLink());
			if (isReachedTrainHead && pos != null) {
				// On refPos's own link, the object must lie at or after refPos and not past the
				// edge end; on other links, it must lie within the edge.
				if (pos.getLink().equals(refPos.getLink())) {
					if (pos.getDistance().getMeter() >= refPos.getDistance().getMeter()
							&& edge.getEndPosition().getDistance().getMeter() >= pos.getDistance().getMeter()) {
						return pos;
					}
				}
				else {
					if (edge.getStartPosition().getDistance().getMeter() <= pos.getDistance().getMeter()
							&& edge.getEndPosition().getDistance().getMeter() >= pos.getDistance().getMeter()) {
						return pos;
					}
				}
			}

		}
		return null;
	}

	/**
	 * True if some edge on position's link has start <= position <= end under RelativePosition's
	 * own ordering.
	 */
	public boolean include(RelativePosition position) {
		for (LinkEdge edge : edges) {
			if (edge.getLink().equals(position.getLink())
						&& (edge.getStartPosition().compareTo(position) <= 0)
						&& (edge.getEndPosition().compareTo(position) >= 0)) {
				return true;
			}
		}
		return false;
	}

	public boolean include(InfrastructureObject object) {
		for (LinkEdge edge : edges) {
			// Links on which the object has no position are skipped.
			RelativePosition position = object.getPosition(edge.getLink());
			if (position == null)
				continue;
			if ((edge.getStartPosition().compareTo(position) <= 0)
						&& (edge.getEndPosition().compareTo(position) >= 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each edge of testPath must fit inside one edge of this path, on the same link or on its
	 * reverse with mirrored distances. On a 100 m link, a reversed test edge at 10..30 m must be
	 * covered by 70..90 m. An empty testPath always counts as covered.
	 */
	public boolean isFullCovered(LinkPath testPath) {
		for (LinkEdge testEdge : testPath.edges) {
			boolean isCovered = false;
			for (LinkEdge edge : edges) {
				if (edge.getLink().equals(testEdge.getLink())) {
					if ((edge.getStartPosition().getDistance().getMeter() <= testEdge.getStartPosition().getDistance().getMeter()
								&& (edge.getEndPosition().getDistance().getMeter() >= testEdge.getEndPosition().getDistance().getMeter()))) {
						isCovered = true;
						break;
					}
				}
				else if (edge.getLink().equals(testEdge.getLink().getReverse())) {
					double linkLength = edge.getLink().getTotalLength().getMeter();
					if ((edge.getStartPosition().getDistance().getMeter() <= linkLength - testEdge.getEndPosition().getDistance().getMeter())
								&& (edge.getEndPosition().getDistance().getMeter() >= linkLength - testEdge.getStartPosition().getDistance().getMeter())) {
						isCovered = true;
						break;
					}
				}
			}

			if (!isCovered)
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		List<LinkEdge> packedEdges = packEdges(edges);
		for (int i=0; i<packedEdges.size(); i++) {
			result = prime * result + packedEdges.get(i).hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LinkPath other = (LinkPath) obj;
		if (edges != null) {
			// Packed edges are compared pairwise in order, so the same edges in another order make
			// the paths unequal.
			List<LinkEdge> thisEdges = packEdges(this.edges);
			List<LinkEdge> otherEdges = packEdges(other.edges);
			if (thisEdges.size() != otherEdges.size())
				return false;
			for (int i=0; i<thisEdges.size(); i++) {
				if (!thisEdges.get(i).equals(otherEdges.get(i))) {
					return false;
				}
			}
			return true;
		}
		else {
			if (other.edges != null)
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// An empty path prints null for both ends.
		return "LinkPath [from=" +  getStartPosition() + " to=" + getEndPosition() +"]";
	}

	/* Private methods */

	private List<LinkEdge> packEdges(List<LinkEdge> edges) {
		// Keeps only edges longer than 0 m, in their original order.
		List<LinkEdge> packedEdges = new ArrayList<>();
		for (LinkEdge edge : edges) {
			if (edge.getLength().getMeter() > 0.0)
				packedEdges.add(edge);
		}
		return packedEdges;
	}

	/**
	 * The constructor always replaces this initial list with the one it is given.
	 */
	private List<LinkEdge> edges = new ArrayList<LinkEdge>();
}
