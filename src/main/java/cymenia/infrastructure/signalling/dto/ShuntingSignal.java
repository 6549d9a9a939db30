package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * A shunting signal. createSignal builds it for type 4; because it implements ISignal, it can
 * start or end a route.
 */
public class ShuntingSignal extends AbstractSignal implements ISignal {
	private static final long serialVersionUID = 1L;

	protected ShuntingSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
