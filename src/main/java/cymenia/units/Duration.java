/*
 * Represents a span of time as a single double count of milliseconds. The factories and public
 * constructor feed that field, while the component getters split it back into days, hours,
 * minutes, seconds and milliseconds. Each smaller getter calls the larger ones and subtracts their
 * share before dividing.
 */
package cymenia.units;

import java.util.Locale;

/**
 * durations
 */
public class Duration implements Comparable<Duration> {

	private double milliSeconds = 0.0;

	private Duration(int day, int hour, int min, int sec, int milliSec) {

		// Converts all parts to milliseconds; only the day term is widened to long. Example: 1 day
		// and 2 hours gives 86,400,000 + 7,200,000 = 93,600,000 ms.
		milliSeconds = milliSec + sec * 1000 + min * 1000 * 60 + hour * 1000 * 60 * 60
				+ day * 1000L * 60 * 60 * 24;
	}

	public Duration(double milliSec) {
		milliSeconds = milliSec;
	}

	public static Duration getInstance(int day, int hour, int min, int sec, int milliSec) {
		return new Duration(day, hour, min, sec, milliSec);
	}

	public static Duration fromTotalSecond(double sec) {
		return new Duration(sec * 1000.0);
	}

	public static Duration fromTotalMilliSecond(double milliSec) {
		return new Duration(milliSec);
	}

	public static Duration add(Duration d1, Duration d2) {
		return Duration.fromTotalMilliSecond(d1.getTotalMilliSecond() + d2.getTotalMilliSecond());
	}

	/**
	 * get day component of duration
	 */
	public int getDay() {
		return (int) (milliSeconds / (1000.0 * 60.0 * 60.0 * 24.0));
	}

	/**
	 * get hour component of duration
	 */
	public int getHour() {
		// Removes whole days, then divides by one hour. Example: 93,600,000 ms gives day 1,
		// leaving 7,200,000, so the hour is 2.
		return (int) ((milliSeconds - getDay() * 1000L * 60 * 60 * 24) / (1000.0 * 60.0 * 60.0));
	}

	/**
	 * get minute component of duration
	 */
	public int getMinute() {
		return (int) ((milliSeconds - getDay() * 1000L * 60 * 60 * 24 - getHour() * 1000 * 60 * 60)
				/ (1000.0 * 60.0));
	}

	/**
	 * get second component of duration
	 */
	public int getSecond() {
		return (int) ((milliSeconds - getDay() * 1000L * 60 * 60 * 24 - getHour() * 1000 * 60 * 60
				- getMinute() * 1000 * 60) / (1000.0));
	}

	/**
	 * get millisecond component of duration
	 */
	public int getMilliSecond() {
		// No final division, so the remainder left after removing days, hours, minutes and seconds
		// is the millisecond part, cut to an int.
		return (int) ((milliSeconds - getDay() * 1000L * 60 * 60 * 24 - getHour() * 1000 * 60 * 60
				- getMinute() * 1000 * 60 - getSecond() * 1000));
	}

	public double getTotalMilliSecond() {
		return milliSeconds;
	}

	public double getTotalSeconds() {
		return milliSeconds / 1000.0d;
	}

	public boolean isZero() {
		if (milliSeconds == 0.0d) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(Duration o) {
		// Double.compareTo gives a total order, so durations sort by their raw millisecond count.
		return Double.valueOf(this.getTotalMilliSecond()).compareTo(Double.valueOf(o.getTotalMilliSecond()));
	}

	@Override
	public String toString() {
		// Example: 1500 ms prints as "Duration [Seconds=1.500]".
		return "Duration [Seconds=" + String.format(Locale.US, "%,.3f", milliSeconds / 1000) + "]";
	}

}
