package cymenia.infrastructure.signalling.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.atp.ATPSystem;
import cymenia.common.IdObject;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * A route (block section) from a start signal to an end signal along a path;
 * trains may cut it into partial routes at route releasing points.
 */
public class Route extends IdObject {
	private static final long serialVersionUID = 1L;

	private ISignal startSignal;
	private ISignal endSignal;
	private LinkPath path;
	/**
	 * Null when the route was built without a distant signal.
	 */
	private IDistantSignal distantSignal;
	private ATPSystem atpSystem;
	/**
	 * Starts empty. getPartialRoutes returns this same list object, so changes the caller makes to
	 * it change the route.
	 */
	private List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();

	public static Route create(ISignal startSignal, ISignal endSignal, LinkPath path, IDistantSignal distantSignal,
			ATPSystem atpSystem) {
		return new Route(startSignal, endSignal, path, distantSignal, atpSystem);
	}

	public static Route create(ISignal startSignal, ISignal endSignal, LinkPath path, ATPSystem atpSystem) {
		return new Route(startSignal, endSignal, path, null, atpSystem);
	}

	private Route(ISignal startSignal, ISignal endSignal, LinkPath path, IDistantSignal distantSignal,
			ATPSystem atpSystem) {
		this.startSignal = startSignal;
		this.endSignal = endSignal;
		this.path = path;
		this.distantSignal = distantSignal;
		this.atpSystem = atpSystem;
	}

	public ISignal getStartSignal() {
		return startSignal;
	}

	public ISignal getEndSignal() {
		return endSignal;
	}

	public LinkPath getPath() {
		return path;
	}

	public IDistantSignal getDistantSignal() {
		return distantSignal;
	}

	public ATPSystem getATPSystem() {
		return atpSystem;
	}

	public List<PartialRoute> getPartialRoutes() {
		return partialRoutes;
	}

	public void setPartialRoutes(List<PartialRoute> partialRoutes) {
		this.partialRoutes = partialRoutes;
	}

	@Override
	public String toString() {
		// Shows only the two signals, so two routes between the same pair of signals print alike.
		return new StringBuilder("Route [").append(startSignal).append(" -> ").append(endSignal).append("]")
				.toString();
	}
}
