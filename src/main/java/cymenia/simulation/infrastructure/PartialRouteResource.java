/*
 * Wraps a PartialRoute as an infrastructure resource whose equality and hash come from the route.
 * getOverlapType treats an equal resource as FOLLOWING. For any other resource it looks in a
 * static two-level cache keyed first by this resource and then by the other one. On a miss it
 * compares the two link paths and stores the result, so every instance shares the computed
 * overlaps.
 */
package cymenia.simulation.infrastructure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;

public class PartialRouteResource implements IInfrastructureResource {
	
	private final PartialRoute paritalRoute;
	
	public static PartialRouteResource create(PartialRoute partialRoute) {
		return new PartialRouteResource(partialRoute);
	}
	
	private PartialRouteResource(PartialRoute partialRoute) {
		this.paritalRoute = partialRoute; 
	}

	@Override
	public LinkPath getPath() {
		return paritalRoute.getPath();
	}

	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		if(equals(resource)) return OverlapType.FOLLOWING;
		// Keys use equals and hashCode, so instances that wrap equal partial routes share one
		// cache entry.
		Map<IInfrastructureResource, OverlapType> conflicts = conflictMap.get(this);
		if(conflicts == null) {
			// ConcurrentHashMap rejects null keys, so a null resource throws NullPointerException
			// at containsKey.
			conflicts = new ConcurrentHashMap<IInfrastructureResource, OverlapType>();
			conflictMap.put(this, conflicts);
		}
		if(conflicts.containsKey(resource)) return conflicts.get(resource);
		else {
			// Caches only this direction, so the pair (resource, this) is computed again when it
			// is queried from the other side.
			OverlapType type = getPath().getOverlapType(resource.getPath());
			conflicts.put(resource, type);
			return type;
		}
	}
	
	@Override
	public String toString() {
		return paritalRoute.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((paritalRoute == null) ? 0 : paritalRoute.hashCode());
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
		PartialRouteResource other = (PartialRouteResource) obj;
		if (paritalRoute == null) {
			if (other.paritalRoute != null)
				return false;
		} else if (!paritalRoute.equals(other.paritalRoute))
			return false;
		return true;
	}

	public PartialRoute getPartialRoute() {
		return paritalRoute;
	}
	
	/**
	 * Static, so entries persist for the lifetime of the class and are never removed by this
	 * class.
	 */
	private static Map<IInfrastructureResource, Map<IInfrastructureResource, OverlapType>> conflictMap = new ConcurrentHashMap<IInfrastructureResource, Map<IInfrastructureResource, OverlapType>>();

}
