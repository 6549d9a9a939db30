/*
 * Groups station routes under the borders of the route it was created with, acting as a graph
 * node. Questions about station, neighbours and connectivity are answered by the first route in
 * the group. Equality depends only on the two borders, while the visited check used in graph walks
 * is coarser and matches on station alone.
 */
package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.utilities.GraphObject;

public class AggregatedStationRoute extends GraphObject{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds only the route given to the constructor at first; more routes can be added only
	 * through the list returned by getStationRoutes. Index 0 must stay filled, because the
	 * delegating methods read it.
	 */
	private List<StationRoute> stationRoutes = new ArrayList<>();
	private StationBorder startBorder;
	private StationBorder endBorder;
	
	public static AggregatedStationRoute create(StationRoute stationRoute) {
		return new AggregatedStationRoute(stationRoute);
	}

	private AggregatedStationRoute(StationRoute stationRoute) {
		stationRoutes.add(stationRoute);
		startBorder = stationRoute.getStart();
		endBorder = stationRoute.getEnd();
	}

	public boolean isConnectTo(AggregatedStationRoute toRoute) {
		return stationRoutes.get(0).isConnectToRoute(toRoute.stationRoutes.get(0));
	}
	
	public Station getStation() {
		return stationRoutes.get(0).getStation();
	}
	
	public Station findToStation() { 
		return stationRoutes.get(0).findToStation();
	}
	
	public Station findFromStation() {
		return stationRoutes.get(0).findFromStation();
	}
	
	public List<StationRoute> getStationRoutes(){
		return stationRoutes;
	}
	
	/**
	 * Returns the first route with any path edge on the point's element, or null if none has one.
	 * The point must be an InfrastructureObject for the cast to succeed.
	 */
	public StationRoute findStationRouteForReverse(IOperationalPoint point) {
		for(StationRoute stationRoute: getStationRoutes()) {
			for(LinkEdge edge: stationRoute.getPath().getEdges()) {
				if(edge.getLink().getInfrastructureElement().equals(((InfrastructureObject)point).getElement())) {
					return stationRoute;
				}
			}
		}
		return null;
	}
	
	public String toString() {
		return new StringBuilder("AggregatedStationRoute [station =").append(getStation()).append(", startPos=")
				.append(startBorder).append(", endPos=").append(endBorder).append("]").toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 79;
		result = prime * result + ((endBorder == null) ? 0 : endBorder.hashCode());
		result = prime * result + ((startBorder == null) ? 0 : startBorder.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AggregatedStationRoute other = (AggregatedStationRoute) obj;
		if (endBorder == null) {
			if (other.endBorder != null)
				return false;
		} else if (!endBorder.equals(other.endBorder))
			return false;
		if (startBorder == null) {
			if (other.startBorder != null)
				return false;
		} else if (!startBorder.equals(other.startBorder))
			return false;
		return true;
	}

	@Override
	public boolean isVisited(Set<GraphObject> visited) {
		for (GraphObject v : visited) {
			if (v instanceof AggregatedStationRoute) {
				if (((AggregatedStationRoute) v).getStation().equals(this.getStation())) {
					return true;
				}
			}
		}
		return false;
	}
}
