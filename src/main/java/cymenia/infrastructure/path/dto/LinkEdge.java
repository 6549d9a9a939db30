package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.utilities.GraphObject;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * The interval [start, end] of one link; start and end are distances from the
 * start port of the link.
 */
public class LinkEdge extends GraphObject implements IEdge {
	private static final long serialVersionUID = 1L;
	private static final double EPSILON = 1.0e-6;

	private Link link;
	private Length start;
	private Length end;

	/**
	 * @return the edge over the whole link
	 */
	public static LinkEdge create(Link link) {
		return new LinkEdge(link, Length.fromMeter(0), link.getTotalLength());
	}

	public static LinkEdge create(Link link, Length start, Length end) {
		return new LinkEdge(link, start, end);
	}

	public static LinkEdge create(LinkEdge edge) {
		return new LinkEdge(edge.link, edge.start, edge.end);
	}

	/**
	 * @return the edge from the given distance to the end of the link
	 */
	public static LinkEdge createFromStart(Link link, Length start) {
		return new LinkEdge(link, start, link.getTotalLength());
	}

	/**
	 * @return the edge from the start of the link to the given distance
	 */
	public static LinkEdge createToEnd(Link link, Length end) {
		return new LinkEdge(link, Length.fromMeter(0), end);
	}

	private LinkEdge(Link link, Length start, Length end) {
		this.link = link;
		this.start = start;
		this.end = end;
	}

	public Link getLink() {
		return link;
	}

	public Length getStartLength() {
		return start;
	}

	public Length getEndLength() {
		return end;
	}

	@Override
	public RelativePosition getStartPosition() {
		return RelativePosition.create(link, onLink(start));
	}

	@Override
	public RelativePosition getEndPosition() {
		return RelativePosition.create(link, onLink(end));
	}

	@Override
	public Length getLength() {
		return Length.fromMeter(end.getMeter() - start.getMeter());
	}

	/**
	 * @return the same interval on the reverse link
	 */
	public LinkEdge getReverse() {
		double total = link.getTotalLength().getMeter();
		return new LinkEdge(link.getReverse(), Length.fromMeter(total - end.getMeter()),
				Length.fromMeter(total - start.getMeter()));
	}

	@Override
	public OverlapType getOverlapType(IEdge otherEdge) {
		if (!(otherEdge instanceof LinkEdge)) {
			return OverlapType.NONE;
		}
		LinkEdge other = (LinkEdge) otherEdge;
		if (link.equals(other.link)) {
			return overlaps(other.start.getMeter(), other.end.getMeter()) ? OverlapType.FOLLOWING : OverlapType.NONE;
		}
		InfrastructureElement element = link.getInfrastructureElement();
		if (!element.equals(other.link.getInfrastructureElement())) {
			return OverlapType.NONE;
		}
		if (other.link.equals(link.getReverse())) {
			double total = link.getTotalLength().getMeter();
			return overlaps(total - other.end.getMeter(), total - other.start.getMeter()) ? OverlapType.OPPOSING
					: OverlapType.NONE;
		}
		// another link of the same junction
		if (getLength().getMeter() <= EPSILON || other.getLength().getMeter() <= EPSILON) {
			return OverlapType.NONE;
		}
		if (link.getStartPort() == other.link.getStartPort()) {
			return OverlapType.EXITING;
		}
		if (link.getEndPort() == other.link.getEndPort()) {
			return OverlapType.MERGING;
		}
		return OverlapType.CROSSING;
	}

	/**
	 * @return the part of this edge before the part the other edge covers; this
	 *         edge if they do not overlap; null if the other edge covers its start
	 */
	public LinkEdge removeOverlap(LinkEdge other) {
		double otherStart;
		double otherEnd;
		if (link.equals(other.link)) {
			otherStart = other.start.getMeter();
			otherEnd = other.end.getMeter();
		} else if (other.link.equals(link.getReverse())) {
			double total = link.getTotalLength().getMeter();
			otherStart = total - other.end.getMeter();
			otherEnd = total - other.start.getMeter();
		} else {
			// a junction is occupied as a whole
			return getOverlapType(other).equals(OverlapType.NONE) ? this : null;
		}
		if (!overlaps(otherStart, otherEnd)) {
			return this;
		}
		if (otherStart <= start.getMeter() + EPSILON) {
			return null;
		}
		return new LinkEdge(link, start, Length.fromMeter(otherStart));
	}

	/**
	 * @return true, if this edge ends at the end of its link and the other edge
	 *         starts at the start of the next link
	 */
	public boolean isDirectConnectedTo(LinkEdge other) {
		return Math.abs(end.getMeter() - link.getTotalLength().getMeter()) < EPSILON
				&& Math.abs(other.start.getMeter()) < EPSILON && link.getEndPort().getNeighbour() != null
				&& link.getEndPort().getNeighbour() == other.link.getStartPort();
	}

	/**
	 * @return the consecutive parts of this edge, cut where the geometry of the
	 *         link changes
	 */
	public List<LinkEdge> splitByGeometry() {
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		Length from = start;
		double meter = 0.0;
		for (IGeometry geometry : link.getGeometries()) {
			meter += geometry.getLength().getMeter();
			if (meter > from.getMeter() + EPSILON && meter < end.getMeter() - EPSILON) {
				Length border = Length.fromMeter(meter);
				edges.add(new LinkEdge(link, from, border));
				from = border;
			}
		}
		edges.add(new LinkEdge(link, from, end));
		return edges;
	}

	public Velocity getMaxVelocityAtEnd() {
		return Velocity.copy(getGeometryAtEnd().getMaxVelocity());
	}

	public double getGradientAtEnd() {
		return getGeometryAtEnd().getGradient();
	}

	public double getCurvatureAtEnd() {
		return getGeometryAtEnd().getCurvature();
	}

	@Override
	public List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		coordinates.add(link.getCoordinate(start));

		List<Coordinate> linkCoordinates = link.getCoordinates();
		double totalDistance = 0.0;
		for (int i = 0; i < linkCoordinates.size() - 1; i++) {
			totalDistance += Coordinate.getDistance(linkCoordinates.get(i), linkCoordinates.get(i + 1));
		}
		if (totalDistance > 0) {
			double convertUnit = link.getTotalLength().getMeter() / totalDistance;
			double distance = 0.0;
			for (int i = 1; i < linkCoordinates.size() - 1; i++) {
				distance += Coordinate.getDistance(linkCoordinates.get(i - 1), linkCoordinates.get(i));
				double meter = distance * convertUnit;
				if (meter > start.getMeter() + EPSILON && meter < end.getMeter() - EPSILON) {
					coordinates.add(linkCoordinates.get(i));
				}
			}
		}

		coordinates.add(link.getCoordinate(end));
		return coordinates;
	}

	/**
	 * @param distance distance from the start of this edge
	 */
	public Coordinate getCoordinate(Length distance) {
		return link.getCoordinate(Length.fromMeter(start.getMeter() + distance.getMeter()));
	}

	@Override
	public int hashCode() {
		return link.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LinkEdge other = (LinkEdge) obj;
		return link.equals(other.link) && start.equals(other.start) && end.equals(other.end);
	}

	@Override
	public String toString() {
		return new StringBuilder("LinkEdge [link=").append(link).append(", start=").append(start.getMeter())
				.append(", end=").append(end.getMeter()).append("]").toString();
	}

	/* Private methods */

	private boolean overlaps(double otherStart, double otherEnd) {
		return Math.min(end.getMeter(), otherEnd) - Math.max(start.getMeter(), otherStart) > EPSILON;
	}

	private IGeometry getGeometryAtEnd() {
		IGeometry found = null;
		double meter = 0.0;
		for (IGeometry geometry : link.getGeometries()) {
			found = geometry;
			meter += geometry.getLength().getMeter();
			if (meter >= end.getMeter() - EPSILON) {
				break;
			}
		}
		return found;
	}

	private Length onLink(Length distance) {
		double total = link.getTotalLength().getMeter();
		if (distance.getMeter() > total && distance.getMeter() - total < EPSILON) {
			return Length.fromMeter(total);
		}
		if (distance.getMeter() < 0 && distance.getMeter() > -EPSILON) {
			return Length.fromMeter(0);
		}
		return distance;
	}
}
