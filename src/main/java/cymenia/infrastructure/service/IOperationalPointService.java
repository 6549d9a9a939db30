package cymenia.infrastructure.service;

import java.util.Collection;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.signalling.dto.AbstractSignal;

/**
 * Looks up operational points by name within a station, by link, by station or by station route,
 * and stores the signals, stops and measurement points that act as operational points.
 */
public interface IOperationalPointService {
	public IOperationalPoint findOperationalPointByName(Station station, String OPName);

	public Collection<IOperationalPoint> findOperationalPointsByLink(Link link);

	/**
	 * Unlike the other lookups, the station and the station route are given by their names here,
	 * not by objects.
	 */
	public List<IOperationalPoint> findOperationalPointsByStationRoute(String stationName, String stationRouteName);

	public AbstractSignal storeOperationalPointSignal(AbstractSignal signal);

	public Collection<IOperationalPoint> findOperationalPointsByStation(Station station);

	public Stop storeStop(Stop stop);

	public MeasurementPoint storeMeasurementPoint(MeasurementPoint measurementPoint);
}
