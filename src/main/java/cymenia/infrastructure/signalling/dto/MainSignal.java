package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

public class MainSignal extends AbstractSignal implements IMainSignal {
	private static final long serialVersionUID = 1L;

	/**
	 * true, if a block starts or ends at this signal against its own direction
	 * (as at a buffer stop, "Prellbock").
	 */
	private boolean prellbock = false;

	protected MainSignal(Integer id, RelativePosition position) {
		super(id, position);
	}

	protected MainSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}

	public void setPrellbock() {
		this.prellbock = true;
	}
}
