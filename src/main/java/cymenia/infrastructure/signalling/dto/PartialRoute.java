package cymenia.infrastructure.signalling.dto;

import cymenia.common.IdObject;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * A piece of a route between its start signal, its route releasing points and
 * its end signal; released piece by piece behind the train.
 */
public class PartialRoute extends IdObject {
	private static final long serialVersionUID = 1L;

	private Route route;
	private InfrastructureObject start;
	private InfrastructureObject end;
	private LinkPath path;

	public static PartialRoute create(Route route, InfrastructureObject start, InfrastructureObject end,
			LinkPath path) {
		return new PartialRoute(route, start, end, path);
	}

	private PartialRoute(Route route, InfrastructureObject start, InfrastructureObject end, LinkPath path) {
		this.route = route;
		this.start = start;
		this.end = end;
		this.path = path;
	}

	public Route getRoute() {
		return route;
	}

	public InfrastructureObject getStart() {
		return start;
	}

	public InfrastructureObject getEnd() {
		return end;
	}

	public LinkPath getPath() {
		return path;
	}

	@Override
	public String toString() {
		return new StringBuilder("PartialRoute [").append(start).append(" -> ").append(end).append(" of ")
				.append(route).append("]").toString();
	}
}
