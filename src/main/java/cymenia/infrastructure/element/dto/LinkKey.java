/*
 * Immutable value key naming a directed link by element id and its start and end port numbers;
 * equals and hashCode both use all three fields, so it works as a map key.
 */
package cymenia.infrastructure.element.dto;

import java.util.Objects;

/**
 * Value key of a link: element id and the numbers of its start and end port.
 */
public class LinkKey {
	private final Integer elementId;
	private final int startPort;
	private final int endPort;

	public LinkKey(Integer elementId, int startPort, int endPort) {
		this.elementId = elementId;
		this.startPort = startPort;
		this.endPort = endPort;
	}

	/**
	 * Must stay consistent with equals, so both use the same three fields.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(elementId, startPort, endPort);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LinkKey))
			return false;
		LinkKey other = (LinkKey) obj;
		// Objects.equals tolerates a null element id, so two keys with null ids and equal port
		// numbers are equal.
		return Objects.equals(elementId, other.elementId) && startPort == other.startPort && endPort == other.endPort;
	}

	@Override
	public String toString() {
		return new StringBuilder("LinkKey [").append(elementId).append(":").append(startPort).append("-")
				.append(endPort).append("]").toString();
	}
}
