package cymenia.infrastructure.atp.dto;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Length;
import cymenia.units.Time;

/**
 * The path a train is allowed to run on: extended by each grant, cut at its
 * start by each release behind the train.
 */
public class MovementAuthority {
	private LinkPath maPath;
	private Time requestTime;
	private Time lastGrantTime;

	public static MovementAuthority create(Time requestTime, Time grantTime, LinkPath path) {
		return new MovementAuthority(requestTime, grantTime, path);
	}

	private MovementAuthority(Time requestTime, Time grantTime, LinkPath path) {
		this.requestTime = requestTime;
		this.lastGrantTime = grantTime;
		this.maPath = LinkPath.copyFromPath(path);
	}

	/**
	 * Appends the newly granted path at the end of the movement authority.
	 */
	public void extend(LinkPath path, Time grantTime) {
		maPath.append(path);
		lastGrantTime = grantTime;
	}

	/**
	 * Drops the part of the movement authority up to the end of the released path.
	 */
	public void discardPath(LinkPath path) {
		RelativePosition end = path.getEndPosition();
		if (end != null && maPath.include(end)) {
			maPath = maPath.getPartialPath(end);
		}
	}

	public LinkPath getMAPath() {
		return maPath;
	}

	public RelativePosition getEndPosition() {
		return maPath.getEndPosition();
	}

	/**
	 * @return the path from the given position to the end of the movement authority
	 */
	public LinkPath getPartialPath(RelativePosition position) {
		return maPath.getPartialPath(position);
	}

	public Length findFirstDistance(RelativePosition position, Length refDistance) {
		return maPath.findFirstDistance(position, refDistance);
	}

	/**
	 * @return the position the given length ahead of the given one along the
	 *         movement authority, or null if it lies beyond its end
	 */
	public RelativePosition getForwardHeadPosition(RelativePosition position, Length length) {
		LinkPath path = maPath.getForwardPartialPath(position, length, true);
		if (path == null || path.getLength().getMeter() + 1.0e-6 < length.getMeter()) {
			return null;
		}
		return path.getEndPosition();
	}

	public Time getLastGrantTime() {
		return lastGrantTime;
	}

	@Override
	public String toString() {
		return new StringBuilder("MovementAuthority [requested=").append(requestTime).append(", granted=")
				.append(lastGrantTime).append(", path=").append(maPath).append("]").toString();
	}
}
