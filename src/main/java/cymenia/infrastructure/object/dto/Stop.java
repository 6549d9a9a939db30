/*
 * A stopping point on a station track, identified by its track id.
 */
package cymenia.infrastructure.object.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

public class Stop extends InfrastructureObject implements IOperationalPoint {
	private static final long serialVersionUID = 1L;

	private String trackId;

	public static Stop createStop(Integer id, String trackId, List<RelativePosition> positions) {
		return new Stop(id, trackId, positions);
	}

	private Stop(Integer id, String trackId, List<RelativePosition> positions) {
		super(id, positions);
		this.trackId = trackId;
		// The track id also serves as the name shown by toString.
		setName(trackId);
	}

	@Override
	public String getTrackId() {
		return trackId;
	}

	/**
	 * A stop holds for both running directions, so getPosition mirrors a stored position when
	 * asked for the reverse link.
	 */
	@Override
	public boolean isBidirectional() {
		return true;
	}
}
