package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * Double slip ("dkw"): a crossing with the slip links 1-4 and 2-3.
 */
public class DoubleSlip extends Crossing {
	private static final long serialVersionUID = 1L;

	DoubleSlip(Integer id, String name, String description, Station station) {
		super(5, id, name, description, station, new int[][] { { 1, 3 }, { 2, 4 }, { 1, 4 }, { 2, 3 } });
	}
}
