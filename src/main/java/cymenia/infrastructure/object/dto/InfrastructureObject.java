package cymenia.infrastructure.object.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * An object placed on the links of an element (signal, stop, border...). Its
 * positions are the links it faces (an object at a junction port faces every
 * link leaving that port).
 */
public abstract class InfrastructureObject extends IdObject {
	private static final long serialVersionUID = 1L;

	private String name;
	private List<RelativePosition> positions = new ArrayList<RelativePosition>();

	protected InfrastructureObject(Integer id, RelativePosition position) {
		this.id = id;
		this.positions.add(position);
	}

	protected InfrastructureObject(Integer id, List<RelativePosition> positions) {
		this.id = id;
		this.positions.addAll(positions);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the element of the first position
	 */
	public InfrastructureElement getElement() {
		return positions.get(0).getInfrastructureElement();
	}

	public List<RelativePosition> getPositions() {
		return positions;
	}

	/**
	 * Replaces the positions by the given one.
	 */
	public void setPosition(RelativePosition position) {
		positions.clear();
		positions.add(position);
	}

	/**
	 * @return the position on the given link; for an object that does not depend
	 *         on the running direction (see {@link #isBidirectional()}) also the
	 *         mirrored position of one on the reverse link; null otherwise.
	 */
	public RelativePosition getPosition(Link link) {
		for (RelativePosition position : positions) {
			if (position.getLink().equals(link)) {
				return position;
			}
		}
		if (isBidirectional()) {
			for (RelativePosition position : positions) {
				if (position.getLink().equals(link.getReverse())) {
					return position.getReverse();
				}
			}
		}
		return null;
	}

	/**
	 * @return true, if the object holds for both running directions (stops,
	 *         borders), false if it faces one direction only (signals, detectors)
	 */
	public boolean isBidirectional() {
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName()).append(": ")
				.append(name != null ? name : String.valueOf(id)).toString();
	}
}
