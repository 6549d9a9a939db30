/*
 * Identifies a point on a link as a distance in metres from the link's start port. create checks
 * that the distance lies within the link, while asNull builds an unchecked placeholder. A position
 * can be mirrored onto the reverse link, and positions can be ordered only against others on the
 * same link.
 */
package cymenia.infrastructure.element.dto;

import cymenia.units.Length;
import cymenia.units.Velocity;

public class RelativePosition implements Comparable<RelativePosition>{
	private Length distance;
	private Link link;
	
	public static RelativePosition asNull() {
		return new RelativePosition(Link.asNull(), Length.asNull());
	}

	public static RelativePosition create(Link link, Length distance) {
		if (link == null) {
			throw new IllegalArgumentException("Link should not be Null.");
		}
		// Both ends are valid: a distance of 0 or exactly the total length passes.
		if (distance.getMeter() > link.getTotalLength().getMeter()
				|| distance.getMeter() < 0) {
			throw new IllegalArgumentException("Invalid distance of the position: (m)" + distance.getMeter());
		}
		return new RelativePosition(link, distance); 
	}
	
	private RelativePosition(Link link, Length distance) {
		this.link = link;
		this.distance = distance;
	}
	
	/**
	 * Mirrors the position onto the reverse link, so 100 m on a 300 m link becomes 200 m. The null
	 * position maps to itself instead of looking up a reverse link.
	 */
	public RelativePosition getReverse() {
		if (this.equals(RelativePosition.asNull())) {
			return RelativePosition.asNull();
		}
		return new RelativePosition(link.getReverse(),
				Length.fromMeter(link.getTotalLength().getMeter() - distance.getMeter()));
	}
	
	public Link getLink() {
		return link;
	}

	public Length getDistance() {
		return distance;
	}
	
	/**
	 * A point on a border between geometry pieces takes the earlier piece's speed.
	 */
	public Velocity getMaxVelocity() {
		return link.getMaxVelocityAt(getDistance());
	}
	
	public InfrastructureElement getInfrastructureElement() {
		return link.getStartPort().getInfrastructureElement();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((distance == null) ? 0 : distance.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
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
		RelativePosition other = (RelativePosition) obj;
		if (distance == null) {
			if (other.distance != null)
				return false;
		} else if (!distance.equals(other.distance))
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("RelativePosition [distance=").append(distance).append(", link=").append(link)
				.append("]").toString();
	}
	@Override
	public int compareTo(RelativePosition o) {
		// Positions on different links have no order, so comparing them throws.
		if (!link.equals(o.getLink())) {
			throw new IllegalArgumentException("The links should be same.");
		}
		if (distance.getMeter() < o.distance.getMeter()) {
			return -1;
		} else if (distance.getMeter() > o.distance.getMeter()) {
			return 1;
		} else {
			return 0;
		}
	}
}
