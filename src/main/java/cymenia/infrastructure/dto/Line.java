package cymenia.infrastructure.dto;

import cymenia.common.IdObject;

/**
 * A line of a network; its name is the line id (the timetable file of the line
 * is named after it).
 */
public class Line extends IdObject {
	private static final long serialVersionUID = 1L;

	private Network network;
	private String name;
	private String description;

	Line(Integer id, Network network, String name, String description) {
		this.id = id;
		this.network = network;
		this.name = name;
		this.description = description;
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

	@Override
	public String toString() {
		return new StringBuilder("Line: ").append(name).toString();
	}
}
