package cymenia.parser.railsys7.infrastructure.info;

/**
 * A signal node. Signals of a "track" node with an interlocking machine carry the track ID (operational point
 * signals); plain signals have none.
 */
public class SignalInfo extends ObjectInfo {
	public SignalInfo(String id, String type, String refNodeId) {
		this(id, type, refNodeId, null);
	}

	public SignalInfo(String id, String type, String refNodeId, String trackId) {
		super(id, refNodeId);
		this.type = type;
		this.trackId = trackId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the track ID, null for a plain signal
	 */
	public String getTrackId() {
		return trackId;
	}

	private String type;
	private String trackId;
	private String name;
}
