package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Station;

/**
 * Keeps in memory, for each line id, the list of its stations. ServiceUtility calls the
 * package-private cascadeDelete methods when a line or a station is removed.
 */
public class LineService implements ILineService {

	@Override
	public void addStationToLine(Line line, Station station) {
		List<Station> stations = lineStationMap.get(line.getId());
		if (stations == null) {
			stations = new ArrayList<Station>();
			lineStationMap.put(line.getId(), stations);
		}
		// Duplicates are skipped, so each list keeps the order in which stations were first added,
		// without repeats.
		if (!stations.contains(station)) {
			stations.add(station);
		}
	}

	void cascadeDelete(Line line) {
		lineStationMap.remove(line.getId());
	}

	void cascadeDelete(Station station) {
		// A removed station is taken out of every line's list.
		for (List<Station> stations : lineStationMap.values()) {
			stations.remove(station);
		}
	}

	/**
	 * Keyed by line id, so Line objects that share an id also share one station list.
	 */
	private Map<Integer, List<Station>> lineStationMap = new HashMap<Integer, List<Station>>();
}
