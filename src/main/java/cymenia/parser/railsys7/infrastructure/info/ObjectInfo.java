/*
 * Stores the state shared by the object infos: the node ID and approach-side neighbour are fixed
 * at construction, while the track, distance from track start and direction stay null (false for
 * direction) until their setters are called.
 */
package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * Common part of the object infos: node, reference node and the place on a track.
 */
abstract class ObjectInfo implements IObjectInfo {
	/**
	 * Package-private in an abstract class, so only subclasses in this package create instances.
	 */
	ObjectInfo(String id, String refNodeId) {
		this.id = id;
		this.refNodeId = refNodeId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getRefNodeId() {
		return refNodeId;
	}

	@Override
	public TrackInfo getTrackInfo() {
		return trackInfo;
	}

	@Override
	public void setTrackInfo(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}

	@Override
	public Length getLength() {
		return length;
	}

	@Override
	public void setLength(Length length) {
		this.length = length;
	}

	@Override
	public boolean isReverse() {
		return isReverse;
	}

	@Override
	public void setReverse(boolean isReverse) {
		this.isReverse = isReverse;
	}

	private String id;
	private String refNodeId;
	private TrackInfo trackInfo;
	private Length length;
	private boolean isReverse;
}
