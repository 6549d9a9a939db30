package cymenia.timetable.dto;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * one resolved stop or pass of a trip section: the operational point, its
 * station, the times, and the path from the end of the previous element's path
 * through this element's station route. The paths of consecutive elements join.
 */
public class TripElement {

	static TripElement create(String reference, Station station, InfrastructureObject operationalPoint,
			LinkPath path, Time departure, Duration dwell) {
		return new TripElement(reference, station, operationalPoint, path, departure, dwell);
	}

	private TripElement(String reference, Station station, InfrastructureObject operationalPoint, LinkPath path,
			Time departure, Duration dwell) {
		this.reference = reference;
		this.station = station;
		this.operationalPoint = operationalPoint;
		this.path = path;
		this.departureTime = departure;
		this.dwellTimespan = dwell;
	}

	public LinkPath getPath() {
		return path;
	}

	void setPath(LinkPath path) {
		this.path = path;
	}

	public InfrastructureObject getOperationalPoint() {
		return operationalPoint;
	}

	public Station getStation() {
		return station;
	}

	public Duration getDwellTimespan() {
		return dwellTimespan;
	}

	/**
	 * @return departure - dwell
	 */
	public Time getArriveTime() {
		return departureTime.subtract(dwellTimespan);
	}

	public Time getDepartureTime() {
		return departureTime;
	}

	/**
	 * @return "station%track%stationRoute"
	 */
	public String getReference() {
		return reference;
	}

	@Override
	public String toString() {
		return departureTime.toStringInHMS() + " " + reference; //$NON-NLS-1$
	}

	private final String reference;
	private final Station station;
	private final InfrastructureObject operationalPoint;
	private LinkPath path;
	private final Time departureTime;
	private final Duration dwellTimespan;
}
