/*
 * A track vacancy detector that storeRouteReleasingPoint files per infrastructure element. The
 * public factory always uses the constructor that takes a list of positions.
 */
package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

public class RouteReleasingPoint extends TrackVacancyDetector {
	private static final long serialVersionUID = 1L;

	public static RouteReleasingPoint createRouteReleasingPoint(Integer id, List<RelativePosition> positions) {
		return new RouteReleasingPoint(id, positions);
	}

	protected RouteReleasingPoint(Integer id, RelativePosition position) {
		super(id, position);
	}

	protected RouteReleasingPoint(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}

	@Override
	public String toString() {
		// Shows the name when one is set and the id otherwise; with no name and a null id this
		// throws NullPointerException.
		return new StringBuilder("RouteReleasingPoint: ").append(getName() != null ? getName() : id.toString())
				.toString();
	}
}
