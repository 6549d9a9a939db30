/*
 * Describes a group of trips that follow one pattern: a train definition running between a first
 * and a last station, with first and last start times and a count, and it collects the trips
 * themselves through addTrips. The trip list is exposed only as a read-only view, so addTrips is
 * the only way to change it.
 */
package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.dto.Station;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Time;

/**
 * a set of trips of one pattern (a railML train group)
 */
public class TrainGroup extends IdObject {

	public static TrainGroup create(String name, String description, Station first, Station last,
			TrainDefinition trainDef, Time firstStart, Time lastStart, int count) {
		return new TrainGroup(name, description, first, last, trainDef, firstStart, lastStart, count);
	}

	private TrainGroup(String name, String description, Station first, Station last, TrainDefinition trainDef,
			Time firstStart, Time lastStart, int count) {
		super();
		this.id = null;
		this.name = name;
		this.description = description;
		this.firstStation = first;
		this.lastStation = last;
		this.trainDefinition = trainDef;
		this.firstStart = firstStart;
		this.lastStart = lastStart;
		this.count = count;
	}

	/**
	 * Appends the trips in the given order and keeps duplicates; count is not compared with the
	 * number of trips added.
	 */
	public void addTrips(List<Trip> trips) {
		tripList.addAll(trips);
	}

	public String getName() {
		return name;
	}

	public String getDescrption() {
		return description;
	}

	/**
	 * The returned view shows later addTrips calls, but any attempt to change it throws
	 * UnsupportedOperationException.
	 */
	public List<Trip> getTripList() {
		return Collections.unmodifiableList(tripList);
	}

	@Override
	public String toString() {
		return name + ": " + firstStation + " - " + lastStation + ", " + count + " x " + trainDefinition //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " " + firstStart + " - " + lastStart; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final String name;
	private final String description;
	private final Station firstStation;
	private final Station lastStation;
	private final TrainDefinition trainDefinition;
	private final Time firstStart;
	private final Time lastStart;
	/**
	 * The count as given to create; in this class it is read only by toString.
	 */
	private final int count;
	private final List<Trip> tripList = new ArrayList<>();

	private static final long serialVersionUID = 1L;
}
