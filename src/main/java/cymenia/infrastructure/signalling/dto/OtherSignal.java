package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * A signal of no other kind (e.g. a board); it starts or ends no route.
 */
public class OtherSignal extends AbstractSignal {
	private static final long serialVersionUID = 1L;

	protected OtherSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}
}
