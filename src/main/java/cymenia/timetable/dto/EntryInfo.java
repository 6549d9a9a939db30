/*
 * Stores one timetable line as raw strings and times, and is created only through its static
 * factories. Entries are ordered by departure time through compareTo, and TripSection reads the
 * package-private getters to resolve the station, track and station route against the
 * infrastructure.
 */
package cymenia.timetable.dto;

import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * one timetable line as read (station, operational point, station route,
 * departure, dwell), before it is resolved against the infrastructure
 */
public class EntryInfo implements Comparable<EntryInfo> {

	public static EntryInfo create(String stationId, String trackId, String stationRouteName, String type,
			Time departure, Duration stopTime, Duration minStopTime) {
		return new EntryInfo(stationId, trackId, stationRouteName, type, departure, stopTime, minStopTime);
	}

	/**
	 * an entry without dwell (a pass or the origin)
	 */
	public static EntryInfo cretate(String stationId, String trackId, String stationRouteName, String type,
			Time departure) {
		// Both the dwell and the minimum dwell are zero, so an arrival computed as departure minus
		// dwell equals the departure.
		return new EntryInfo(stationId, trackId, stationRouteName, type, departure, Duration.fromTotalSecond(0),
				Duration.fromTotalSecond(0));
	}

	/**
	 * a copy whose departure is later by the extension
	 */
	public static EntryInfo createWithDepatureTimeExtension(EntryInfo entry, Duration extension) {
		// Only the departure changes, and the dwell times and type are copied over; for example, a
		// departure of 08:10:00 extended by 90 s becomes 08:11:30.
		EntryInfo newEntry = new EntryInfo(entry.stationId, entry.trackId, entry.stationRouteName, entry.type,
				entry.departure.add(extension), entry.stopTime, entry.minStopTime);
		// The line id is not a constructor argument, so it has to be copied after construction or
		// the copy would lose it.
		newEntry.lineId = entry.lineId;
		return newEntry;
	}

	private EntryInfo(String stationId, String trackId, String stationRouteName, String type, Time departure,
			Duration stopTime, Duration minStopTime) {
		this.stationId = stationId;
		this.trackId = trackId;
		this.stationRouteName = stationRouteName;
		this.type = type;
		this.departure = departure;
		this.stopTime = stopTime;
		this.minStopTime = minStopTime;
	}

	public Time getDepartureTime() {
		return departure;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	String getStationId() {
		return stationId;
	}

	String getTrackId() {
		return trackId;
	}

	String getStationRouteName() {
		return stationRouteName;
	}

	Duration getStopTime() {
		return stopTime;
	}

	@Override
	public int compareTo(EntryInfo o) {
		// Orders only by departure, so two entries with the same departure compare as equal even
		// when their stations or tracks differ, and a sort leaves such entries without any further
		// tie-break.
		return departure.compareTo(o.departure);
	}

	@Override
	public String toString() {
		return stationId + "%" + trackId + "%" + stationRouteName + " " + departure.toStringInHMS(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private final String stationId;
	private final String trackId;
	private final String stationRouteName;
	private final String type;
	private final Time departure;
	private final Duration stopTime;
	private final Duration minStopTime;
	private String lineId;
}
