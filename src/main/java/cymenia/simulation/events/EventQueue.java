package cymenia.simulation.events;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.units.Time;

/**
 * Events of one listener, ordered by their schedule time and first in, first out within one time.
 * This class is not multi-thread safe.
 */
class EventQueue {

	private final TreeMap<Time, LinkedList<ScheduledEvent>> events = new TreeMap<>();

	void addEvent(ScheduledEvent event) {
		LinkedList<ScheduledEvent> list = events.get(event.getScheduleTime());
		if (list == null) {
			list = new LinkedList<>();
			events.put(event.getScheduleTime(), list);
		}
		list.add(event);
	}

	/**
	 * @return the earliest schedule time, or null when the queue is empty
	 */
	Time getNextEventTime() {
		return events.isEmpty() ? null : events.firstKey();
	}

	/**
	 * Remove and return the events scheduled at or before the given time, in their order.
	 *
	 * @return null when there are none
	 */
	List<ScheduledEvent> pollEventsByTime(Time time) {
		List<ScheduledEvent> polled = null;
		while (!events.isEmpty() && events.firstKey().compareTo(time) <= 0) {
			Map.Entry<Time, LinkedList<ScheduledEvent>> entry = events.pollFirstEntry();
			if (polled == null) {
				polled = new ArrayList<>();
			}
			polled.addAll(entry.getValue());
		}
		return polled;
	}

	void clearAllEvents() {
		events.clear();
	}
}
