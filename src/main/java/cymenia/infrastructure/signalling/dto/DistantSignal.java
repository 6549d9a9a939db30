package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * A distant signal. AbstractSignal.createSignal builds it for type 2, because the constructor is
 * protected.
 */
public class DistantSignal extends AbstractSignal implements IDistantSignal {
	private static final long serialVersionUID = 1L;

	protected DistantSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
