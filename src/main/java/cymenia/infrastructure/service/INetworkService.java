package cymenia.infrastructure.service;

import java.util.Collection;
import java.util.List;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.mesoscopic.RouteNode;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.StationRoute;

public interface INetworkService {
	public Collection<Network> allNetworks();

	public Collection<Station> allStations();

	public Collection<Line> allLines();

	public Network storeNetwork(Network network);

	public void removeNetwork(Network network);

	public Station storeStation(Station station);

	public void removeStation(Station station);

	public Line storeLine(Line line);

	public void removeLine(Line line);

	public Station findStationByName(String stationName);

	public Collection<Station> findStationsByNetwork(Network network);

	public Collection<Line> findLinesByNetwork(Network network);

	public StationBorder storeStationBorder(StationBorder stationBorder);

	public void removeStationBorder(StationBorder stationBorder);

	public StationRoute storeStationRoute(StationRoute stationRoute);

	public StationRoute findStationRouteByName(Station station, String routeName);

	/**
	 * @param from the station the routes come from, or null for any
	 * @param to the station the routes lead to, or null for any
	 */
	public Collection<StationRoute> findStationRoutesByStations(Station station, Station from, Station to);

	/**
	 * @return the edges of the given elements inside the borders of the station,
	 *         in both directions
	 */
	public List<LinkEdge> findEdgesByStation(Station station, Collection<InfrastructureElement> elements);

	public List<AggregatedStationRoute> findAggregatedStationRoutes(Station station);

	/**
	 * @return the aggregated station routes of the next station that the given
	 *         route leads into
	 */
	public List<AggregatedStationRoute> findNextAggregatedStationRoutes(AggregatedStationRoute route);

	public Collection<StationBorder> findStationBordersByStation(Station station);

	public Collection<RouteNode> createRouteNodes(Collection<InfrastructureElement> elements);
}
