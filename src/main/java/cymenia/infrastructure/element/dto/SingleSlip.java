package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * Single slip ("ekw"): a crossing with the slip link 1-4.
 */
public class SingleSlip extends Crossing {
	private static final long serialVersionUID = 1L;

	SingleSlip(Integer id, String name, String description, Station station) {
		super(4, id, name, description, station, new int[][] { { 1, 3 }, { 2, 4 }, { 1, 4 } });
	}
}
