/*
 * Holds one station of a candidate path and maps each route usable there to the routes at the next
 * station it can continue into; a key being present means that route still reaches the path's end.
 */
package cymenia.timetable.scheduling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;

public class TrainGroupStationNode {

	private Station station;
	
	private Map<AggregatedStationRoute,Set<AggregatedStationRoute>> toMap = new HashMap<AggregatedStationRoute,Set<AggregatedStationRoute>>();
	
	public TrainGroupStationNode(Station station){
		this.station = station;
	}

	public Station getStation() {
		return station;
	}
	
	public Map<AggregatedStationRoute,Set<AggregatedStationRoute>> getToMap(){
		return toMap;
	}
	
	public boolean containRouteToEnd(AggregatedStationRoute route){
		return toMap.containsKey(route);
	}
	
	public static void setRelationToRoute(TrainGroupStationNode fromNode, AggregatedStationRoute fromRoute, AggregatedStationRoute toRoute){
		fromNode.setRelationTo(fromRoute, toRoute);
	}
	
	private void setRelationTo(AggregatedStationRoute route, AggregatedStationRoute toRoute){
		Set<AggregatedStationRoute> toSet = toMap.get(route);
		// Creating the key even when the target is null is how routes at the final station get
		// recorded, with an empty set.
		if (toSet == null){
			toSet = new HashSet<AggregatedStationRoute>();
			toMap.put(route, toSet);
		}
		if (toRoute!=null) toSet.add(toRoute);
	}
	
}
