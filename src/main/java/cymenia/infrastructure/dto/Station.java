package cymenia.infrastructure.dto;

import cymenia.infrastructure.utilities.GraphObject;
import cymenia.units.Coordinate;

/**
 * A station of a network; the name is its short id (e.g. "A"), the description
 * its full name.
 */
public class Station extends GraphObject {
	private static final long serialVersionUID = 1L;

	private Network network;
	private String name;
	private String description;
	private Coordinate coordinate;

	Station(Integer id, Network network, String name, String description, Coordinate coordinate) {
		this.id = id;
		this.network = network;
		this.name = name;
		this.description = description;
		this.coordinate = coordinate;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Network getNetwork() {
		return network;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	@Override
	public String toString() {
		return name;
	}
}
