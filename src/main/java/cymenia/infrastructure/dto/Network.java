/*
 * Root of one parsed infrastructure, built only through the static factory; stations and lines are
 * made through it, so each one is created holding a back reference to this network.
 */
package cymenia.infrastructure.dto;

import cymenia.common.IdObject;
import cymenia.units.Coordinate;

/**
 * Root of one parsed infrastructure; creates its stations and lines (the
 * services store them).
 */
public class Network extends IdObject {
	private static final long serialVersionUID = 1L;

	private String name;

	public static Network createNetwork(Integer id, String name) {
		return new Network(id, name);
	}

	private Network(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Station and Line have package-private constructors, so code outside this package builds them
	 * only through these methods.
	 */
	public Station createStation(Integer id, String name, String description, Coordinate coordinate) {
		return new Station(id, this, name, description, coordinate);
	}

	public Line createLine(Integer id, String name, String description) {
		return new Line(id, this, name, description);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return new StringBuilder("Network: ").append(name).toString();
	}
}
