package cymenia.parser.railsys7.infrastructure.info;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.Port;
import cymenia.units.Coordinate;

/**
 * A node of a line file, with the ports of the elements that end at it.
 */
public class NodeInfo {
	public NodeInfo(String id, Coordinate coordinate) {
		this.id = id;
		this.coordinate = coordinate;
	}

	public String getId() {
		return id;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void addPort(Port port) {
		ports.add(port);
	}

	public Collection<Port> getPorts() {
		return Collections.unmodifiableList(ports);
	}

	private String id;
	private Coordinate coordinate;
	private List<Port> ports = new ArrayList<Port>();
}
