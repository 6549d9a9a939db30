package cymenia.parser.railsys7.infrastructure.info;

/**
 * A node with a release contact (route releasing point).
 */
public class TrackVacancyDetectorInfo extends ObjectInfo {
	public TrackVacancyDetectorInfo(String id, String type, String refNodeId) {
		super(id, refNodeId);
		this.type = type;
	}

	private String type;
}
