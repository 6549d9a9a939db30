/*
 * Holds a station's ID, name and coordinate; all three are set in the constructor and have no
 * setters, so they are never reassigned.
 */
package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Coordinate;

public class StationInfo {
	public StationInfo(String id, String name, Coordinate coordinate) {
		this.id = id;
		this.name = name;
		this.coordinate = coordinate;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	private String id;
	private String name;
	private Coordinate coordinate;
}
