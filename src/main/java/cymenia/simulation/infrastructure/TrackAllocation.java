/*
 * Keeps, for each train, the link edges it holds on one track, and several trains may hold the
 * same track at once. occupy joins a new edge onto a held edge that ends where the new one starts,
 * or else adds it as a separate edge. release removes a held edge that matches exactly, or trims
 * one from either end. getOccupiers lists each train that has any edge overlapping the queried
 * edge, and the track is free only while no train holds an edge.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.train.AbstractTrainSimulator;

class TrackAllocation implements IInfrastructureElementAllocation {
	 
	private Track track;

	static TrackAllocation create(Track track) {
		return new TrackAllocation(track);
	}

	private TrackAllocation(Track track) {
		this.track = track;
	}
	
	@Override
	public InfrastructureElement getInfrastructureElement() {
		return track;
	}

	@Override
	public List<AbstractTrainSimulator> getOccupiers(LinkEdge linkEdge) {
		List<AbstractTrainSimulator> occupiers = new ArrayList<AbstractTrainSimulator>();
		
		// An edge on another element gives an empty list.
		if(linkEdge.getLink().getInfrastructureElement().equals(track) == false) {
			return occupiers;
		}
		
		for(Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : occupierMap.entrySet()) {
			for(LinkEdge occupiedEdge : entry.getValue()) {
				// One overlapping edge is enough for a train, and the break keeps it from being
				// listed twice.
				OverlapType type = occupiedEdge.getOverlapType(linkEdge);
				if(type.equals(OverlapType.NONE)) continue;
				occupiers.add(entry.getKey());
				break;
			}
		}
		
		return occupiers;
	}

	@Override
	public boolean occupy(AbstractTrainSimulator train, LinkEdge linkEdge) {
		if(linkEdge.getLink().getInfrastructureElement()!= track ) {
			return false;
		}
		List<LinkEdge> occupiedEdges = occupierMap.get(train);
		List<LinkEdge> newOccupiedEdges = new ArrayList<LinkEdge>();

		// Example: holding [0,50] on link L and occupying [50,80] on L gives [0,80]. Each held
		// edge that ends at the new start is extended, and the new edge is appended only if none
		// was extended.
		if(occupiedEdges != null) {
			boolean hasCombined = false;
			for(LinkEdge occupiedEdge : occupiedEdges) {		
				LinkEdge newOccupiedEdge = getExtendedEdge(occupiedEdge, linkEdge);		
				if(newOccupiedEdge !=  null) {
					newOccupiedEdges.add(newOccupiedEdge);
					hasCombined = true;
				}
				else {
					newOccupiedEdges.add(occupiedEdge);
				}
			}		
			if(!hasCombined) {
				newOccupiedEdges.add(linkEdge);
			}
			occupierMap.put(train, newOccupiedEdges);		
			// Returns false whenever the train already held edges here, and true only for the
			// train's first edge on this track.
			return false;
		}
		ArrayList<LinkEdge> edges = new ArrayList<LinkEdge>();
		edges.add(linkEdge);
		occupierMap.put(train, edges);		
		return true;
	}

	@Override
	public boolean release(AbstractTrainSimulator train, LinkEdge linkEdge) {
		List<LinkEdge> occupiedEdges = new ArrayList<LinkEdge>();

		// An unknown train or a zero-length release edge counts as success with no change.
		if(occupierMap.get(train)== null 
				|| linkEdge.getLength().getMeter() == 0) {
			return true;
		}

		else {
			// Works on a copy because the loop changes the stored list.
			occupiedEdges.addAll(occupierMap.get(train));
		}

		if(occupiedEdges != null) {
			for(LinkEdge occupiedEdge : occupiedEdges) {	
				// An exact match removes the edge, and the train's entry goes with its last edge,
				// so isElementFree can become true.
				if(occupiedEdge.equals(linkEdge)) {
					occupierMap.get(train).remove(occupiedEdge);
					if(occupierMap.get(train).size()==0) {
						occupierMap.remove(train);
					}
					return true;
				}			
				// The first held edge that can be trimmed decides. If no held edge matches or
				// trims, the result is false.
				LinkEdge newOccupiedEdge = getReleasedEdge(occupiedEdge, linkEdge);		
				if(newOccupiedEdge !=  null) {
					occupierMap.get(train).remove(occupiedEdge);
					occupierMap.get(train).add(newOccupiedEdge);
					return true;
				}
			}		
		}
		return false;
	}

	@Override
	public boolean isElementFree() {
		if(occupierMap.size() > 0) return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("TrackOccupation [track="); sb.append(track);
		sb.append(", occupierMap= ["); 
		
		for(Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : occupierMap.entrySet()) {
			sb.append(entry.getKey()); sb.append(" - ");
			for(LinkEdge edge : entry.getValue()) {
				sb.append(edge.toString()); sb.append(";");
			}
			sb.append(":");
		}
		return sb.toString();		
	}

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		TrackAllocation trackAllocation = TrackAllocation.create(track);
		for(Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : occupierMap.entrySet()) {
			// Each train's list is copied, so edits on the clone stay separate, while the train
			// objects are shared.
			trackAllocation.occupierMap.put(entry.getKey(), new ArrayList<LinkEdge>(entry.getValue()));
		}
		return trackAllocation;
	}
	
	/**
	 * Only forward-adjacent edges on the same link merge: held [0,50] and new [50,80] give [0,80],
	 * but a held [50,80] and a new [0,50] do not merge.
	 */
	private LinkEdge getExtendedEdge(LinkEdge currentEdge, LinkEdge edge) {
		if(currentEdge.getLink().equals(edge.getLink()) == false) {
			return null;
		}
		if(currentEdge.getEndPosition().equals(edge.getStartPosition())) {
			return LinkEdge.create(currentEdge.getLink(), 
					currentEdge.getStartPosition().getDistance(), 
					edge.getEndPosition().getDistance());
		}
		return null;
	}
	
	private LinkEdge getReleasedEdge(LinkEdge occupiedEdge, 
			LinkEdge release) {
		if(occupiedEdge.getLink().equals(release.getLink()) == false) {
			return null;
		}
	
		// Tail release: held [0,80] and release [60,80] leave [0,60].
		if(occupiedEdge.getEndPosition().equals(release.getEndPosition())
				&& (occupiedEdge.getStartPosition()).getDistance().getMeter() < release.getStartPosition().getDistance().getMeter()) {
			LinkEdge newEdge =  LinkEdge.create(occupiedEdge.getLink(), 
					occupiedEdge.getStartPosition().getDistance(), 
					release.getStartPosition().getDistance());
			// A remainder shorter than 0.000001 m gives null, which release treats as no trim for
			// this edge.
			if(Math.abs(newEdge.getLength().getMeter()) < 0.000001) return null;
			return newEdge;
		}
		else if(occupiedEdge.getStartPosition().equals(release.getStartPosition())
				&& occupiedEdge.getEndPosition().getDistance().getMeter() > release.getEndPosition().getDistance().getMeter()) {
			LinkEdge newEdge =  LinkEdge.create(occupiedEdge.getLink(), 
					release.getEndPosition().getDistance(), 
					occupiedEdge.getEndPosition().getDistance());
			if(Math.abs(newEdge.getLength().getMeter()) < 0.000001) return null;
			return newEdge;
		}
		return null;
	}
	
	/**
	 * Keyed by train, and each value holds only edges on this track.
	 */
	private Map<AbstractTrainSimulator, List<LinkEdge>> occupierMap = new HashMap<AbstractTrainSimulator, List<LinkEdge>>();
}
