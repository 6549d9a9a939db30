package cymenia.parser.railsys7.infrastructure.info;

/**
 * A "track" node without interlocking machine: a stop or a timing point of a station.
 */
public class OperationalPointInfo extends ObjectInfo {
	public OperationalPointInfo(String id, String trackId, String type, String stationId, String refNodeId) {
		super(id, refNodeId);
		this.trackId = trackId;
		this.type = type;
		this.stationId = stationId;
	}

	public String getTrackId() {
		return trackId;
	}

	public String getType() {
		return type;
	}

	private String trackId;
	private String type;
	private String stationId;
}
