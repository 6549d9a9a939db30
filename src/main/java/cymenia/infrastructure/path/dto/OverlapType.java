package cymenia.infrastructure.path.dto;

/**
 * How two edges or paths share the infrastructure.
 * 
 * FOLLOWING: the same link in the same direction; OPPOSING: the same track in
 * the opposite direction; EXITING: the same junction, leaving the same port;
 * MERGING: the same junction, entering the same port; CROSSING: the same
 * junction otherwise; NONE: nothing shared.
 */
public enum OverlapType {
	NONE(0), FOLLOWING(1), EXITING(2), MERGING(3), CROSSING(4), OPPOSING(5);

	private final int value;

	private OverlapType(int value) {
		this.value = value;
	}

	/**
	 * @return the stable code of the type
	 */
	public int getValue() {
		return value;
	}
}
