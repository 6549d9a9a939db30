package cymenia.parser.railsys7.infrastructure.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station route: its station, its name and its nodes from border to border in running order.
 */
public class StationPathInfo {
	public StationPathInfo(String stationId, String name) {
		this.stationId = stationId;
		this.name = name;
	}

	public void addNode(String nodeId) {
		nodes.add(nodeId);
	}

	public List<String> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public String getStationId() {
		return stationId;
	}

	public String getName() {
		return name;
	}

	private String stationId;
	private String name;
	private List<String> nodes = new ArrayList<String>();
}
