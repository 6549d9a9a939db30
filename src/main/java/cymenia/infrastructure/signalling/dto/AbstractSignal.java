package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

/**
 * Base of the signals; faces the running direction of its positions.
 */
public abstract class AbstractSignal extends InfrastructureObject {
	private static final long serialVersionUID = 1L;

	/**
	 * @param type 1 main, 2 distant, 4 shunting, any other value a signal of no
	 *             other kind (e.g. a board)
	 */
	public static AbstractSignal createSignal(Integer id, List<RelativePosition> positions, int type) {
		switch (type) {
		case 1:
			return new MainSignal(id, positions);
		case 2:
			return new DistantSignal(id, positions);
		case 4:
			return new ShuntingSignal(id, positions);
		default:
			return new OtherSignal(id, positions);
		}
	}

	public static AbstractSignal createSignal(Integer id, RelativePosition position, int type) {
		return createSignal(id, List.of(position), type);
	}

	protected AbstractSignal(Integer id, RelativePosition position) {
		super(id, position);
	}

	protected AbstractSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
