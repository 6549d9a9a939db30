/*
 * Marks where a station's area begins on the track and holds the station it belongs to.
 */
package cymenia.infrastructure.object.dto;

import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.RelativePosition;

public class StationBorder extends InfrastructureObject {
	private static final long serialVersionUID = 1L;

	private Station station;

	public static StationBorder createStationBorder(Integer id, Station station, List<RelativePosition> positions) {
		return new StationBorder(id, station, positions);
	}

	/**
	 * List.of rejects a null position with a NullPointerException; the superclass copies the list
	 * into its own, so setPosition still works.
	 */
	public static StationBorder createStationBorder(Integer id, Station station, RelativePosition position) {
		return new StationBorder(id, station, List.of(position));
	}

	private StationBorder(Integer id, Station station, List<RelativePosition> positions) {
		super(id, positions);
		this.station = station;
	}

	public Station getStation() {
		return station;
	}

	/**
	 * Bidirectional, so the border is found from either running direction.
	 */
	@Override
	public boolean isBidirectional() {
		return true;
	}
}
