package cymenia.infrastructure.element.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.dto.Station;
import cymenia.units.Coordinate;

/**
 * Microscopic topology element: numbered ports and the directed links between
 * them (each link in both directions).
 * 
 * Types: 1 track, 2 switch, 3 crossing, 4 single slip, 5 double slip.
 */
public abstract class InfrastructureElement extends IdObject {
	private static final long serialVersionUID = 1L;

	private Integer type;
	private String name;
	private String description;
	private Station station;
	private Coordinate centreCoordinate;
	private List<Port> ports = new ArrayList<Port>();
	private List<Link> links = new ArrayList<Link>();

	public static InfrastructureElement createElement(int type, Integer id, String name, String description,
			Station station) {
		switch (type) {
		case 1:
			return new Track(id, name, description, station);
		case 2:
			return new Switch(id, name, description, station);
		case 3:
			return new Crossing(id, name, description, station);
		case 4:
			return new SingleSlip(id, name, description, station);
		case 5:
			return new DoubleSlip(id, name, description, station);
		default:
			throw new IllegalArgumentException("Unknown element type: " + type);
		}
	}

	/**
	 * @param portCount number of ports, numbered from 1
	 * @param linkedPorts pairs of port numbers joined by a link in both directions
	 */
	protected InfrastructureElement(int type, Integer id, String name, String description, Station station,
			int portCount, int[][] linkedPorts) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.description = description;
		this.station = station;
		for (int i = 1; i <= portCount; i++) {
			ports.add(new Port(this, i));
		}
		for (int[] pair : linkedPorts) {
			links.add(Link.create(findPort(pair[0]), findPort(pair[1])));
			links.add(Link.create(findPort(pair[1]), findPort(pair[0])));
		}
	}

	public Integer getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Station getStation() {
		return station;
	}

	public Coordinate getCentreCoordinate() {
		return centreCoordinate;
	}

	public void setCentreCoordinate(Coordinate centreCoordinate) {
		this.centreCoordinate = centreCoordinate;
	}

	public List<Port> getPorts() {
		return Collections.unmodifiableList(ports);
	}

	public List<Link> getLinks() {
		return Collections.unmodifiableList(links);
	}

	/**
	 * @param number the port number, from 1
	 * @return the port, or null if the element has no such port
	 */
	public Port findPort(int number) {
		if (number < 1 || number > ports.size()) {
			return null;
		}
		return ports.get(number - 1);
	}

	/**
	 * @return the link from port "from" to port "to", or null
	 */
	public Link findLink(int from, int to) {
		for (Link link : links) {
			if (link.getStartPort().getNumber() == from && link.getEndPort().getNumber() == to) {
				return link;
			}
		}
		return null;
	}

	public List<Link> getLinksStartFrom(Port port) {
		List<Link> result = new ArrayList<Link>();
		for (Link link : links) {
			if (link.getStartPort() == port) {
				result.add(link);
			}
		}
		return result;
	}

	public List<Link> getLinksEndTo(Port port) {
		List<Link> result = new ArrayList<Link>();
		for (Link link : links) {
			if (link.getEndPort() == port) {
				result.add(link);
			}
		}
		return result;
	}

	/**
	 * Joins the given port of this element and the other port as neighbours of
	 * each other; a null port leaves the port as it is.
	 */
	public void setNeighbour(int portNumber, Port neighbour) {
		if (neighbour == null) {
			return;
		}
		Port port = findPort(portNumber);
		port.setNeighbour(neighbour);
		neighbour.setNeighbour(port);
	}

	public void setNeighbour(int portNumber, InfrastructureElement neighbour, int neighbourPortNumber) {
		setNeighbour(portNumber, neighbour.findPort(neighbourPortNumber));
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName()).append(":")
				.append(name != null ? name : (description != null ? description : String.valueOf(id))).toString();
	}
}
