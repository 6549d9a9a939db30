package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.common.IdObject;

/**
 * a vehicle circulation: trips run one after the other by the same train; a
 * trip starts only after the previous one has terminated
 */
public class CirculationDefinition extends IdObject {

	public static CirculationDefinition create(String name, String description) {
		return new CirculationDefinition(name, description);
	}

	private CirculationDefinition(String name, String description) {
		super();
		this.id = null;
		this.name = name;
		this.description = description;
	}

	/**
	 * appends the trip to the circulation and makes this its circulation
	 */
	public void addTrip(Trip trip) {
		trips.add(trip);
		trip.setCirculationDef(this);
	}

	/**
	 * @return the trip before the given one, or null for the first trip
	 */
	public Trip findPreviousTrip(Trip trip) {
		int index = trips.indexOf(trip);
		return index > 0 ? trips.get(index - 1) : null;
	}

	@Override
	public String toString() {
		return description == null ? name : name + ": " + description; //$NON-NLS-1$
	}

	private final String name;
	private final String description;
	private final List<Trip> trips = new ArrayList<>();

	private static final long serialVersionUID = 1L;
}
