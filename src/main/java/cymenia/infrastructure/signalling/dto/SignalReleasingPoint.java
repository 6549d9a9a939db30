package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * A detection point that releases a signal (sets it back to stop) when passed.
 */
public class SignalReleasingPoint extends TrackVacancyDetector {
	private static final long serialVersionUID = 1L;

	protected SignalReleasingPoint(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
