package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

/**
 * A train detection point (e.g. an axle counter) facing one running direction.
 */
public class TrackVacancyDetector extends InfrastructureObject {
	private static final long serialVersionUID = 1L;

	protected TrackVacancyDetector(Integer id, RelativePosition position) {
		super(id, position);
	}

	protected TrackVacancyDetector(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
