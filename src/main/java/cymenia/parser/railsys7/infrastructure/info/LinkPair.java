/*
 * Holds an ordered pair of node IDs used as a map key; equality and hash both use start then end,
 * so a pair and its reverse are different keys.
 */
package cymenia.parser.railsys7.infrastructure.info;

import java.util.Objects;

/**
 * Start and end node ID of a link; the key of the link map.
 */
public class LinkPair {
	public LinkPair(String start, String end) {
		this.start = start;
		this.end = end;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	/**
	 * Swaps the ends, so (A, B) gives (B, A).
	 */
	public LinkPair getReverse() {
		return new LinkPair(end, start);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LinkPair other = (LinkPair) obj;
		return Objects.equals(start, other.start) && Objects.equals(end, other.end);
	}

	private String start;
	private String end;
}
