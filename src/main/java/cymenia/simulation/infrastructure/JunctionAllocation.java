/*
 * Records which one train holds a junction element and which of its links that train has claimed.
 * A train can occupy links only while no other train holds the junction, and the holder is cleared
 * once its last recorded link is released. getOccupiers reads the holder's movement authority
 * path, and the first edge there on this junction decides whether a queried edge counts as
 * occupied. create refuses Track elements and returns null for them.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

public class JunctionAllocation implements IInfrastructureElementAllocation {
	
	private InfrastructureElement junction;
	private AbstractTrainSimulator occupier;
	/**
	 * A link occupied twice is stored twice, and each release removes one copy, so the holder
	 * stays until every added copy is released.
	 */
	private List<Link> occupiedLinks = new ArrayList<Link>();
	 
	static JunctionAllocation create(InfrastructureElement junction) {
		// Callers must handle the null returned for a Track.
		if(junction instanceof Track) return null;
		return new JunctionAllocation(junction);
	}
	
	JunctionAllocation(InfrastructureElement junction) {
		this.junction = junction;
	}
	
	@Override
	public InfrastructureElement getInfrastructureElement() {
		return junction;
	}

	@Override
	public Collection<AbstractTrainSimulator> getOccupiers(LinkEdge edge) {
		List<AbstractTrainSimulator> occupiers = new ArrayList<AbstractTrainSimulator>();
				
		// Edges on other elements, or a junction with no holder, give an empty result.
		if(edge.getLink().getInfrastructureElement().equals(junction)
				&& occupier != null) {
			// only the first edge of the movement authority on this junction decides
			for(LinkEdge maEdge : occupier.getMovementAuthority().getMAPath().getEdges()) {
				if(maEdge.getLink().getInfrastructureElement().equals(junction)) {
					// The same link in either direction counts only if the queried edge has
					// positive length. Any other link through this junction counts as occupied.
					if(maEdge.getLink().equals(edge.getLink()) 
							|| maEdge.getLink().equals(edge.getLink().getReverse())) {
						if(edge.getLength().getMeter() > 0) {
							occupiers.add(occupier);
						}
					}
					else {
						occupiers.add(occupier);
					}
					break;
				}
			}
		}
		// Read-only view, so callers cannot change the list.
		return Collections.unmodifiableCollection(occupiers); 
	}

	@Override
	public boolean occupy(AbstractTrainSimulator train, LinkEdge edge) {
		if(edge.getLink().getInfrastructureElement().equals(junction) == false) {
			return false;
		}
		// Another train is refused, but the current holder may add more links.
		if((occupier != null || occupiedLinks.size() > 0 )
				&& train.equals(occupier) == false) {
			 return false;
		}
		occupier = train;
		occupiedLinks.add(edge.getLink());
		
		return true;
	}

	@Override
	public boolean release(AbstractTrainSimulator train, LinkEdge edge) {
		if(edge.getLink().getInfrastructureElement().equals(junction) == false) {
			return false;
		}
		// Removes one matching link if it is held, and still returns true if it was not.
		occupiedLinks.remove(edge.getLink());
		
		if((occupiedLinks.size()) == 0) occupier = null;
		
		return true;
	}

	@Override
	public boolean isElementFree() {
		// Becomes free only after release has emptied occupiedLinks.
		if(occupier != null) return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("JunctionOccupation [junction="); sb.append(junction);
		sb.append(", occupier = ["); sb.append(occupier); 
		return sb.toString();		
	}

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		// The copy shares the holder reference but has its own link list, so occupy and release on
		// it leave this allocation unchanged.
		JunctionAllocation junctionAllocation = JunctionAllocation.create(junction);
		junctionAllocation.occupier = occupier;
		junctionAllocation.occupiedLinks.addAll(occupiedLinks);
		return junctionAllocation;
	}
}
