package cymenia.infrastructure.interlocking.dto;

import cymenia.units.Duration;

/**
 * Times of the interlocking: a route is requested the "before" duration ahead
 * of the point where the train needs it (route setting time), and released
 * the "after" duration after the train has cleared it (release time).
 */
public class InterlockingSetting {
	private Duration beforeDuration = Duration.fromTotalSecond(10.0);
	private Duration afterDuration = Duration.fromTotalSecond(3.0);

	public Duration getBeforeDuration() {
		return beforeDuration;
	}

	public Duration getAfterDuration() {
		return afterDuration;
	}
}
