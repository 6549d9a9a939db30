package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * Switch (turnout): port 1 start, 2 end of the main track, 3 end of the branch
 * track; links 1-2 and 1-3.
 */
public class Switch extends InfrastructureElement {
	private static final long serialVersionUID = 1L;

	Switch(Integer id, String name, String description, Station station) {
		super(2, id, name, description, station, 3, new int[][] { { 1, 2 }, { 1, 3 } });
	}
}
