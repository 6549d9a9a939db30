package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.units.Time;

/**
 * one train run (a train number), made of one or more trip sections
 */
public class Trip extends IdObject {

	public static Trip createTrip(String number, String description) {
		return new Trip(number, description);
	}

	private Trip(String number, String description) {
		super();
		this.id = null;
		this.number = number;
		this.description = description;
	}

	public String getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public List<TripSection> getTripSections() {
		return Collections.unmodifiableList(tripSections);
	}

	/**
	 * adds the section and makes this trip its trip
	 */
	public void addTripSection(TripSection tripSection) {
		if (tripSection == null) {
			return;
		}
		tripSection.setTrip(this);
		tripSections.add(tripSection);
	}

	/**
	 * @return the start time of the first section
	 */
	public Time getStartTime() {
		return tripSections.get(0).getStartTime();
	}

	/**
	 * @return the circulation the trip belongs to, or null
	 */
	public CirculationDefinition getCirculationDef() {
		return circulationDef;
	}

	void setCirculationDef(CirculationDefinition circulationDef) {
		this.circulationDef = circulationDef;
	}

	@Override
	public String toString() {
		return number;
	}

	private final String number;
	private final String description;
	private final List<TripSection> tripSections = new ArrayList<>();
	private CirculationDefinition circulationDef;

	private static final long serialVersionUID = 1L;
}
