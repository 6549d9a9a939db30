package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * absolute simulation time, counted from midnight of the first day. Values past
 * 24 h (the following days) are allowed.
 */
public class Time implements Serializable, Comparable<Time> {

	private static final long serialVersionUID = 1L;

	private static final double MS_PER_HOUR = 1000.0 * 60 * 60;

	private final double milliSeconds;

	private Time(double milliSeconds) {
		this.milliSeconds = milliSeconds;
	}

	public static Time getInstance(int day, int hour, int min, int sec, int milliSec) {
		return new Time(Duration.getInstance(day, hour, min, sec, milliSec).getTotalMilliSecond());
	}

	public static Time getInstance(int hour, int min, int sec) {
		return getInstance(0, hour, min, sec, 0);
	}

	/**
	 * @param seconds total seconds since midnight
	 */
	public static Time getInstance(int seconds) {
		return new Time(seconds * 1000.0);
	}

	public static Time getInstance(Time time) {
		return new Time(time.milliSeconds);
	}

	/**
	 * parses "HH:MM:SS", "HH:MM:SS.f" or "HH:MM"
	 */
	public static Time fromString(String text) {
		String[] parts = text.trim().split(":");
		double ms = Integer.parseInt(parts[0]) * MS_PER_HOUR + Integer.parseInt(parts[1]) * 60000.0;
		if (parts.length > 2) {
			ms += Double.parseDouble(parts[2]) * 1000.0;
		}
		return new Time(ms);
	}

	public Time add(Duration duration) {
		return new Time(milliSeconds + duration.getTotalMilliSecond());
	}

	public Time subtract(Duration duration) {
		return new Time(milliSeconds - duration.getTotalMilliSecond());
	}

	/**
	 * @return this - other (negative when this is earlier)
	 */
	public Duration getDifference(Time other) {
		return Duration.fromTotalMilliSecond(milliSeconds - other.milliSeconds);
	}

	/**
	 * @return "HH:MM:SS" with whole seconds, hours may exceed 23
	 */
	public String toStringInHMS() {
		long sec = Math.round(Math.abs(milliSeconds) / 1000.0);
		return (milliSeconds < 0 && sec > 0 ? "-" : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60); //$NON-NLS-1$
	}

	@Override
	public int compareTo(Time o) {
		return Double.compare(milliSeconds, o.milliSeconds);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Time)) {
			return false;
		}
		return Double.compare(milliSeconds, ((Time) obj).milliSeconds) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(milliSeconds);
	}

	/**
	 * @return "HH:MM:SS", with ".mmm" when the time has a fraction of a second
	 */
	@Override
	public String toString() {
		long ms = Math.round(Math.abs(milliSeconds));
		String hms = String.format(Locale.US, "%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60); //$NON-NLS-1$
		return (milliSeconds < 0 && ms > 0 ? "-" : "") + hms //$NON-NLS-1$ //$NON-NLS-2$
				+ (ms % 1000 != 0 ? String.format(Locale.US, ".%03d", ms % 1000) : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
