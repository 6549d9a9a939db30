package cymenia.simulation.infrastructure;

import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * One step of a blocking time stairway: a resource with its grant and release time.
 */
public class ResourceOccupancy {

	public static ResourceOccupancy create(IInfrastructureResource resource, Time grantTime, Time releaseTime) {
		return new ResourceOccupancy(resource, grantTime, releaseTime);
	}

	private ResourceOccupancy(IInfrastructureResource resource, Time grantTime, Time releaseTime) {
		this.resource = resource;
		this.grantTime = grantTime;
		this.releaseTime = releaseTime;
	}

	public IInfrastructureResource getResource() {
		return resource;
	}

	public Time getGrantTime() {
		return grantTime;
	}

	public Time getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(Time releaseTime) {
		this.releaseTime = releaseTime;
	}

	/**
	 * @return release time - grant time, or null while one of them is unknown
	 */
	public Duration getDuration() {
		if (grantTime == null || releaseTime == null)
			return null;
		return releaseTime.getDifference(grantTime);
	}

	/**
	 * Postpone the occupancy by the offset: only its release when onlyRelease is set, otherwise
	 * its grant and its release.
	 */
	public void addPending(Duration offset, boolean onlyRelease) {
		if (!onlyRelease && grantTime != null)
			grantTime = grantTime.add(offset);
		if (releaseTime != null)
			releaseTime = releaseTime.add(offset);
	}

	@Override
	public String toString() {
		return new StringBuilder("ResourceOccupancy [resource=").append(resource).append(", grant=")
				.append(grantTime).append(", release=").append(releaseTime).append("]").toString();
	}

	private final IInfrastructureResource resource;
	private Time grantTime;
	private Time releaseTime;
}
