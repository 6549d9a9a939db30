/*
 * Wraps a Route as an infrastructure resource and caches the overlap type for each pair of
 * resources in a static map shared by all instances. Unlike PartialRouteResource, it uses plain
 * HashMaps and keeps Object identity for equals and hashCode.
 */
package cymenia.simulation.infrastructure;

import java.util.HashMap;
import java.util.Map;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.Route;

public class RouteResource implements IInfrastructureResource {
	
	private final Route route;
	
	public static RouteResource create(Route route) {
		return new RouteResource(route);
	}
	
	private RouteResource(Route route) {
		 this.route = route; 
	}

	@Override
	public LinkPath getPath() {
		return route.getPath();
	}

	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		// Without an equals override, only the same instance is FOLLOWING, and a different
		// instance that wraps the same route is compared by path.
		if(equals(resource)) return OverlapType.FOLLOWING;
		Map<IInfrastructureResource, OverlapType> conflicts = conflictMap.get(this);
		if(conflicts == null) {
			conflicts = new HashMap<IInfrastructureResource, OverlapType>();
			conflictMap.put(this, conflicts);
		}
		if(conflicts.containsKey(resource)) return conflicts.get(resource);
		else {
			OverlapType type = getPath().getOverlapType(resource.getPath());
			conflicts.put(resource, type);
			return type;
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder("RouteResource [route=")
				.append(route)
				.append("]")
				.toString();
	}

	public Route getRoute() {
		return route;
	}
	
	/**
	 * The outer map is keyed by RouteResource identity and shared by every instance.
	 */
	private static Map<IInfrastructureResource, Map<IInfrastructureResource, OverlapType>> conflictMap = new HashMap<IInfrastructureResource, Map<IInfrastructureResource, OverlapType>>();

}
