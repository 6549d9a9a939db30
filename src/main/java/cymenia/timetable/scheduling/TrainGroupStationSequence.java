/*
 * Turns each candidate list of stations into a chain of route-choice nodes and keeps only chains
 * where every station but the last still has a route leading on to the end. Links are built
 * backwards from the final pair, then a forward pass drops routes no earlier route can enter. A
 * kept sequence counts its alternatives and draws random ones.
 */
package cymenia.timetable.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.utilities.GraphObject;

public class TrainGroupStationSequence {

	private List<TrainGroupStationNode> stationNodeList;
	
	public static List<TrainGroupStationSequence> findTrainGroupStationSequences(Station start, Station end, IOperationalPoint startOPInReverse, IOperationalPoint endOPInReverse, List<List<GraphObject>> connectedStationPaths, IInfrastructureServiceUtility infraServiceUtility){
		List<TrainGroupStationSequence> TGSequences = new ArrayList<TrainGroupStationSequence>();
		
		for (List<GraphObject> connectedStationPath : connectedStationPaths){
			List<TrainGroupStationNode> stationNodeList = new ArrayList<TrainGroupStationNode>();
			for (int i=0;i<connectedStationPath.size();i++){
				Station station = (Station)connectedStationPath.get(i);
				TrainGroupStationNode stationNode = new TrainGroupStationNode(station);
				stationNodeList.add(stationNode);
			}
			backwardsSetRelation(stationNodeList, infraServiceUtility, startOPInReverse, endOPInReverse);
			forwardsCheck(stationNodeList);
			boolean isValid = true;
			// The last node only holds empty successor sets, so it is not checked.
			for (int i=0;i<stationNodeList.size()-1;i++){
				if (stationNodeList.get(i).getToMap().size()==0){
					isValid = false;
					break;
				}
			}
			if (isValid) TGSequences.add(new TrainGroupStationSequence(stationNodeList));
		}
		return TGSequences;
	}
	
	private static void backwardsSetRelation(List<TrainGroupStationNode> stationNodeList, IInfrastructureServiceUtility infraServiceUtility, IOperationalPoint startOPInReverse, IOperationalPoint endOPInReverse){
		// Runs from the last pair back to the first so that the next node's keys are already
		// filled when containRouteToEnd is asked about them.
		for (int i=stationNodeList.size()-1;i>0;i--){
			TrainGroupStationNode node = stationNodeList.get(i-1);
			TrainGroupStationNode nextNode = stationNodeList.get(i);
			for (AggregatedStationRoute route : infraServiceUtility.getNetworkService().findAggregatedStationRoutes(node.getStation())){
				// A route qualifies if it ends at the next station; for the first pair it must
				// also offer a reverse station route for startOPInReverse when one is given.
				if (route.findToStation()!=null && route.findToStation().equals(nextNode.getStation()) && (i!=1 || startOPInReverse==null || route.findStationRouteForReverse(startOPInReverse)!=null)){
					for (AggregatedStationRoute nextRoute : infraServiceUtility.getNetworkService().findNextAggregatedStationRoutes(route)){
						// Into an inner station a next route is accepted only if it was already
						// linked onward; into the final station it is accepted unless
						// endOPInReverse is given and the route has no reverse station route for
						// it.
						if ((i<stationNodeList.size()-1 && nextNode.containRouteToEnd(nextRoute)) || (i==stationNodeList.size()-1 && (endOPInReverse==null || nextRoute.findStationRouteForReverse(endOPInReverse)!=null))){
							TrainGroupStationNode.setRelationToRoute(node, route, nextRoute);
							if (i==stationNodeList.size()-1){
								TrainGroupStationNode.setRelationToRoute(nextNode, nextRoute, null);
							}
						}
					}
				}
			}
		}
	}
	
	private static void forwardsCheck(List<TrainGroupStationNode> stationNodeList){
		for (int i=0;i<stationNodeList.size()-1;i++){
			TrainGroupStationNode node = stationNodeList.get(i);
			TrainGroupStationNode nextNode = stationNodeList.get(i+1);
			// Keys are copied first because removing from the key set while iterating it would
			// throw ConcurrentModificationException.
			List<AggregatedStationRoute> routesInNextNode = new ArrayList<AggregatedStationRoute>();
			routesInNextNode.addAll(nextNode.getToMap().keySet());
			for (AggregatedStationRoute toRoute : routesInNextNode){
				boolean isfound = false;
				for (Map.Entry<AggregatedStationRoute,Set<AggregatedStationRoute>> entry : node.getToMap().entrySet()){
					if (entry.getValue().contains(toRoute)){
						isfound = true;
					}
				}
				if (!isfound){
					nextNode.getToMap().remove(toRoute);
				}
			}
		}
	}
	
	public TrainGroupStationSequence(List<TrainGroupStationNode> stationNodeList){
		this.stationNodeList = stationNodeList;
	}

	public List<TrainGroupStationNode> getStationNodeList() {
		return stationNodeList;
	}
	
	/**
	 * Multiplies the key counts of all nodes, each node counted independently: with 2, 3 and 1
	 * keys it returns 6. A node with no keys makes it 0.
	 */
	public long getNumberOfAlternatives(){
		long result = 1;
		for (TrainGroupStationNode node : stationNodeList){
			result = result * node.getToMap().size();
		}
		return result;
	}
	
	/**
	 * Picks a random key at the first node, then at each node follows a random member of the
	 * current route's successor set; every successor is a key of the next node, so each lookup
	 * finds a set.
	 */
	public List<AggregatedStationRoute> sampleAlternative(){
		List<AggregatedStationRoute> alternative = new ArrayList<AggregatedStationRoute>();
		Random rand = new Random();
		int idx = rand.nextInt(stationNodeList.get(0).getToMap().size());
		Object[] keyArray = stationNodeList.get(0).getToMap().keySet().toArray();
		AggregatedStationRoute route = (AggregatedStationRoute)keyArray[idx];
		alternative.add(route);
		for (int i=0;i<stationNodeList.size()-1;i++){
			TrainGroupStationNode node = stationNodeList.get(i);
			Object[] toRouteArray = node.getToMap().get(route).toArray();
			idx = rand.nextInt(toRouteArray.length);
			route = (AggregatedStationRoute)toRouteArray[idx];
			alternative.add(route);
		}
		return alternative;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer("| >> ");
		for (TrainGroupStationNode stationNode : stationNodeList){
			sb.append(stationNode.getStation().getName());
			sb.append(" >> ");
		}
		sb.append("|");
		return sb.toString();
	}
}
