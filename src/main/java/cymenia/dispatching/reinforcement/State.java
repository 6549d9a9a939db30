/*
 * Takes a snapshot of the dispatching situation at one time and turns it into a graph. create
 * reads every train's predicted blocking-time occupancies from the dispatching system's predictor
 * and makes one FeatureNode per occupancy, with three numeric features. It links each train's
 * consecutive occupancies, and it links every pair of occupancies of different trains by their
 * overlap type. It also copies nonzero pending durations into a per-train, per-resource map. asEnd
 * skips all of this and yields an empty graph with no request.
 */
package cymenia.dispatching.reinforcement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.common.IdObject;
import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.reinforcement.feature.FeatureEdge;
import cymenia.dispatching.reinforcement.feature.FeatureNode;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class State extends IdObject  {

	public static State asEnd(Time time) {
		State state = new State(generateId(), null, time);
		return state;		
	}
	
	public static State create(RequestResourceEvent requestEvent, Time time, DispatchingSystem dispatching) {
		State state = new State(generateId(), requestEvent, time);
		state.initiaze(dispatching);
		return state;		
	}
	
	private State (int id, RequestResourceEvent requestEvent, Time time) {
		this.id = id;
		this.requestEvent = requestEvent;
		this.time = time;
	}
	
	private void initiaze(DispatchingSystem dispatching) {
		// One counter runs across all trains, so every node in this State gets a distinct index.
		// FeatureNode equality and the pair filter below both depend on that.
		int index = 0;
		List<FeatureNode> nodeList = new ArrayList<>();
		for (Map.Entry<AbstractTrainSimulator, List<ResourceOccupancy>> entry : dispatching.getTrainRunPredictor().getPredictiedBlockingTimeMap().entrySet()) {
			List<FeatureNode> list = new ArrayList<>();
			mapTrainOccupancy.put(entry.getKey(), list);
			FeatureNode lastNode = null;
			for (ResourceOccupancy occupancy : entry.getValue()) {
				FeatureNode node = new FeatureNode(entry.getKey(), occupancy, index);
				nodeList.add(node);	
				index++;
				//time to resource
				node.getFeatureMap().put(FeatureNode.TIME_TO_RESOURCE_SECONDS, 
						(float)time.getDifference(occupancy.getGrantTime()).getTotalSeconds());
				//resource duration
				node.getFeatureMap().put(FeatureNode.RESOURCE_DURATION_SECONDS, 
						(float)occupancy.getDuration().getTotalSeconds());
				//Path length (m)
				node.getFeatureMap().put(FeatureNode.RESOURCE_LENGTH_METERS, 
						(float)occupancy.getResource().getPath().getLength().getMeter());
				
				list.add(node);
				// Only nonzero pending durations are copied. A zero one is simply absent, which
				// getPendingDetail reports as zero anyway.
				Duration pending = dispatching.getPendingDetail(entry.getKey(), occupancy.getResource());
				if (!pending.isZero()) {
					setPendingDetail(entry.getKey(), occupancy.getResource(), pending);
				}
				// The first occupancy of a train has no predecessor. Each later one adds a FORWARD
				// edge from the previous node and a BACKWARD edge back to it.
				if (lastNode != null) {
					edgeLists.add(FeatureEdge.getInstance(lastNode, node, FeatureEdge.FORWARD));
					edgeLists.add(FeatureEdge.getInstance(node, lastNode, FeatureEdge.BACKWARD));					
				}
				lastNode = node;
			}
		}
		// connect occupancies of different trains by their overlap type, both ways, once for each pair
		for(FeatureNode node : nodeList) {
			for(FeatureNode anotherNode : nodeList) {
				// Skipping same-train pairs also skips a node paired with itself, and the index
				// test keeps only the ordering with the lower index first. Example: two trains
				// with three and two occupancies give 3×2=6 cross pairs, so 12 overlap edges, plus
				// (2+1)×2=6 chain edges, for 18 in all.
				if (node.getTrain().equals(anotherNode.getTrain()) || node.getIndex() > anotherNode.getIndex())
					continue;
				OverlapType overlapType = node.getOccupancy().getResource().getOverlapType(anotherNode.getOccupancy().getResource());
				int type = FeatureEdge.calculateType(overlapType);
				edgeLists.add(FeatureEdge.getInstance(node, anotherNode, type));
				edgeLists.add(FeatureEdge.getInstance(anotherNode, node, type));
			}
		}
		
	}

	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}
	
	/**
	 * Creates the inner map the first time a train is seen. A later call for the same train and
	 * resource replaces the duration.
	 */
	public void setPendingDetail(AbstractTrainSimulator train, IInfrastructureResource resource, Duration duration) {
		if (!pendingDetailsMap.containsKey(train)) {
			pendingDetailsMap.put(train, new HashMap<>());
		}
		pendingDetailsMap.get(train).put(resource, duration);
	}
	
	/**
	 * Returns a zero duration when nothing was stored, never null.
	 */
	public Duration getPendingDetail(AbstractTrainSimulator train, IInfrastructureResource resource) {
		if (pendingDetailsMap.containsKey(train) && pendingDetailsMap.get(train).containsKey(resource)) {
			return pendingDetailsMap.get(train).get(resource);
		}
		return Duration.fromTotalSecond(0);
	}
	
	public Time getTime() {
		return time;
	}

	public Map<AbstractTrainSimulator, List<FeatureNode>> getMapTrainOccupancy() {
		return mapTrainOccupancy;
	}


	public List<FeatureEdge> getEdgeLists() {
		return edgeLists;
	}


	/**
	 * Ids come from one static counter shared by all States, which starts at 0 and rises by one
	 * per State.
	 */
	private static int generateId() {
		return GENERATED_ID++;
	}
	
	private static int GENERATED_ID = 0;

	/**
	 * Generated SerialID
	 */
	private static final long serialVersionUID = 1L;
	private RequestResourceEvent requestEvent;
	private Time time;
	private Map<AbstractTrainSimulator, List<FeatureNode>> mapTrainOccupancy = new HashMap<>();
	private List<FeatureEdge> edgeLists = new ArrayList<>();
	private Map<AbstractTrainSimulator, Map<IInfrastructureResource, Duration>> pendingDetailsMap = new HashMap<>();
}
