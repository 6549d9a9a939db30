/*
 * Base of the simulation's events: a schedule time and the object that raised the event.
 * Subclasses narrow getSource by casting the protected source field, and EventQueue groups events
 * by getScheduleTime.
 */
package cymenia.simulation.events;

import cymenia.units.Time;

/**
 * A time-stamped message sent by a source listener.
 */
public abstract class ScheduledEvent {

	protected Time scheduleTime;
	protected Object source;

	protected ScheduledEvent(Time scheduleTime, Object source) {
		this.scheduleTime = scheduleTime;
		this.source = source;
	}

	public Time getScheduleTime() {
		return scheduleTime;
	}

	public Object getSource() {
		return source;
	}

	/**
	 * Falls back to toString; subclasses override it for a shorter text.
	 */
	public String getEventString() {
		return toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((scheduleTime == null) ? 0 : scheduleTime.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	/**
	 * Equal only for the same concrete class, time and source, with null times and sources
	 * handled; subclass fields such as a released resource are not compared, so two such events of
	 * one train at one time are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ScheduledEvent other = (ScheduledEvent) obj;
		if (scheduleTime == null ? other.scheduleTime != null : !scheduleTime.equals(other.scheduleTime))
			return false;
		return source == null ? other.source == null : source.equals(other.source);
	}
}
