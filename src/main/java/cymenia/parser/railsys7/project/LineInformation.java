package cymenia.parser.railsys7.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.parser.railsys7.infrastructure.info.StationInfo;

/**
 * A line of a RailSys 7 variant: its ID (the base name of its .rsl file), its stations and the lines whose nodes
 * its file refers to.
 */
public class LineInformation {
	public LineInformation(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Collection<StationInfo> getStations() {
		return Collections.unmodifiableList(stations);
	}

	public void addStation(StationInfo station) {
		stations.add(station);
	}

	public Collection<LineInformation> getNeighbors() {
		return Collections.unmodifiableList(neighbors);
	}

	public void addNeighbor(LineInformation line) {
		if (line != this && !neighbors.contains(line)) {
			neighbors.add(line);
		}
	}

	private String id;
	private List<StationInfo> stations = new ArrayList<StationInfo>();
	private List<LineInformation> neighbors = new ArrayList<LineInformation>();
}
