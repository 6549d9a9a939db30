/*
 * A mesoscopic graph node made of a group of infrastructure elements.
 */
package cymenia.infrastructure.mesoscopic;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.utilities.GraphObject;

/**
 * Mesoscopic node: a group of infrastructure elements handled as one node.
 */
public class RouteNode extends GraphObject {
	private static final long serialVersionUID = 1L;

	private List<InfrastructureElement> elements;

	public RouteNode(List<InfrastructureElement> elements) {
		// Copies the given list, so later changes to the caller's list do not alter this node.
		this.elements = new ArrayList<InfrastructureElement>(elements);
	}

	public List<InfrastructureElement> getElements() {
		return elements;
	}
}
