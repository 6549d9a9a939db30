/*
 * Represents a moving block resource as a single link path; two instances are equal when their
 * paths are equal, and hashCode uses the same field, so they work as map keys.
 */
package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;

/**
 * A moving block (ETCS level 3) section: any path of links.
 */
public class MovingBlockResource implements IInfrastructureResource {

	private final LinkPath path;

	public static MovingBlockResource create(LinkPath path) {
		return new MovingBlockResource(path);
	}

	private MovingBlockResource(LinkPath path) {
		this.path = path;
	}

	@Override
	public LinkPath getPath() {
		return path;
	}

	/**
	 * An equal resource counts as FOLLOWING; otherwise the path decides the overlap type against
	 * the other resource's path, so resource must not be null, since getPath is called on it.
	 */
	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		if (equals(resource))
			return OverlapType.FOLLOWING;
		return getPath().getOverlapType(resource.getPath());
	}

	@Override
	public String toString() {
		return new StringBuilder("MovingBlockResource [path=").append(path).append("]").toString();
	}

	@Override
	public int hashCode() {
		return 31 + ((path == null) ? 0 : path.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MovingBlockResource other = (MovingBlockResource) obj;
		return path == null ? other.path == null : path.equals(other.path);
	}
}
