/*
 * Records a station border on a node: the node, its approach-side neighbour and the station ID.
 */
package cymenia.parser.railsys7.infrastructure.info;

public class StationBorderInfo extends ObjectInfo {
	public StationBorderInfo(String id, String stationId, String refNodeId) {
		super(id, refNodeId);
		this.stationId = stationId;
	}

	public String getStationId() {
		return stationId;
	}

	private String stationId;
}
