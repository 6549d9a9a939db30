package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;

/**
 * A shunting signal that is also a stopping point (track id) of its station.
 */
public class OperationalPointShuntingSignal extends ShuntingSignal implements IOperationalPoint {
	private static final long serialVersionUID = 1L;

	private String trackId;

	public OperationalPointShuntingSignal(Integer id, String trackId, List<RelativePosition> positions) {
		super(id, positions);
		this.trackId = trackId;
	}

	@Override
	public String getTrackId() {
		return trackId;
	}
}
