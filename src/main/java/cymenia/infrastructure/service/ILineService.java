/*
 * Contract for recording that a station belongs to a line.
 */
package cymenia.infrastructure.service;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Station;

public interface ILineService {
	public void addStationToLine(Line line, Station station);
}
