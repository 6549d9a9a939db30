package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * Crossing: port 1 start and 3 end of the main track, 2 start and 4 end of the
 * branch track; links 1-3 and 2-4 (slips add their crossover links).
 */
public class Crossing extends InfrastructureElement {
	private static final long serialVersionUID = 1L;

	Crossing(Integer id, String name, String description, Station station) {
		this(3, id, name, description, station, new int[][] { { 1, 3 }, { 2, 4 } });
	}

	Crossing(int type, Integer id, String name, String description, Station station, int[][] linkedPorts) {
		super(type, id, name, description, station, 4, linkedPorts);
	}
}
