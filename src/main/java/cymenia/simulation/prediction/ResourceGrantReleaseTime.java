/*
 * Pairs an infrastructure resource with the time it is granted and the time it is released, set
 * once at construction and read back through getters.
 */
package cymenia.simulation.prediction;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.units.Time;

/**
 * Resource grant time and release time
 */
public class ResourceGrantReleaseTime {
	/**
	 * Stores all three arguments as given, with no null checks and no check that the grant time
	 * precedes the release time.
	 */
	public ResourceGrantReleaseTime(IInfrastructureResource resource,
			Time grantTime, Time releaseTime) {
		super();
		this.resource = resource;
		this.grantTime = grantTime;
		this.releaseTime = releaseTime;
	}

	/**
	 * @return the resource
	 */
	public final IInfrastructureResource getResource() {
		return resource;
	}

	/**
	 * @return the grantTime
	 */
	public final Time getGrantTime() {
		return grantTime;
	}

	/**
	 * @return the releaseTime
	 */
	public final Time getReleaseTime() {
		return releaseTime;
	}

	/**
	 * Assigned only in the constructor.
	 */
	private IInfrastructureResource resource;

	private Time grantTime;
	private Time releaseTime;
}
