/*
 * A numbered end of an infrastructure element, pointing to the port of the adjacent element; the
 * element's setNeighbour joins two ports by setting this reference on both sides.
 */
package cymenia.infrastructure.element.dto;

import java.io.Serializable;

import cymenia.units.Coordinate;

/**
 * A numbered end of an infrastructure element; joined to the port of the
 * neighbouring element (null = open end).
 */
public class Port implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared sentinel with no element and number -1; its toString prints "null.Port:-1" because
	 * String.valueOf renders the null element as "null".
	 */
	private static final Port NULL_PORT = new Port(null, -1);

	private InfrastructureElement element;
	private int number;
	private Port neighbour;
	private Coordinate coordinate;

	static Port asNull() {
		return NULL_PORT;
	}

	Port(InfrastructureElement element, int number) {
		this.element = element;
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public InfrastructureElement getInfrastructureElement() {
		return element;
	}

	public Port getNeighbour() {
		return neighbour;
	}

	/**
	 * Sets one direction only; the caller must set the reverse link as well to keep the pair
	 * symmetric.
	 */
	void setNeighbour(Port neighbour) {
		this.neighbour = neighbour;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(element)).append(".Port:").append(number).toString();
	}
}
