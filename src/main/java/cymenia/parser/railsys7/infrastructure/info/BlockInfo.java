package cymenia.parser.railsys7.infrastructure.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.atp.ATPSystem;

/**
 * A block section: its nodes from the start signal to the end signal in running order, its distant signal node
 * (may be null) and its train protection system.
 */
public class BlockInfo {
	public BlockInfo(String preSignal, ATPSystem atpSystem) {
		this.preSignal = preSignal;
		this.atpSystem = atpSystem;
	}

	public void addNode(String nodeId) {
		nodes.add(nodeId);
	}

	public List<String> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public String getPreSignal() {
		return preSignal;
	}

	public ATPSystem getATPSystem() {
		return atpSystem;
	}

	private String preSignal;
	private ATPSystem atpSystem;
	private List<String> nodes = new ArrayList<String>();
}
