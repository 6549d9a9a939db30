package cymenia.infrastructure.object.dto;

/**
 * A point where trains stop or are timed; implemented by infrastructure
 * objects only.
 */
public interface IOperationalPoint {
	/**
	 * @return the track id of the point within its station
	 */
	public String getTrackId();
}
