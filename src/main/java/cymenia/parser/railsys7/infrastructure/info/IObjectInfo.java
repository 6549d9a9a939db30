package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * Parsing information of an object placed on a node (signal, station border, operational point, track vacancy
 * detector). The track, the distance from the track start and the direction are set while the tracks are built.
 */
public interface IObjectInfo {
	/**
	 * @return node ID of the object
	 */
	String getId();

	/**
	 * @return ID of the neighbour node on the approach side (the object faces trains coming from it)
	 */
	String getRefNodeId();

	TrackInfo getTrackInfo();

	void setTrackInfo(TrackInfo trackInfo);

	/**
	 * @return distance from the start of the track
	 */
	Length getLength();

	void setLength(Length length);

	/**
	 * @return true if the object faces the direction 2 to 1 of the track
	 */
	boolean isReverse();

	void setReverse(boolean isReverse);
}
