/*
 * Checks that the event queue hands out events in time order and keeps insertion order among
 * events of equal time. It also checks that it answers null when nothing is due or nothing is
 * left, and that clearing empties it.
 */
package cymenia.simulation.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.units.Time;

public class EventQueueTest {

	/**
	 * Anonymous subclass whose source is the given name, so the order of polled events can be read
	 * back as a list of names.
	 */
	private static ScheduledEvent event(Time time, String name) {
		return new ScheduledEvent(time, name) {
		};
	}

	private static List<Object> sources(List<ScheduledEvent> events) {
		List<Object> names = new ArrayList<>();
		for (ScheduledEvent e : events)
			names.add(e.getSource());
		return names;
	}

	@Test
	public void eventsComeOutByTimeAndFirstInFirstOutWithinOneTime() {
		EventQueue queue = new EventQueue();
		Time t1 = Time.getInstance(8, 0, 0);
		Time t2 = Time.getInstance(8, 0, 5);
		queue.addEvent(event(t2, "late"));
		queue.addEvent(event(t1, "update"));
		queue.addEvent(event(t1, "arrive"));
		// A copy of t1 rather than the same object: events must be grouped by equal time, not by
		// identity.
		queue.addEvent(event(Time.getInstance(t1), "leave"));

		assertEquals(t1, queue.getNextEventTime());
		assertEquals(List.of("update", "arrive", "leave"), sources(queue.pollEventsByTime(t1)));
		assertEquals(t2, queue.getNextEventTime());
		// Nothing is left at or before t1, so the poll answers null rather than an empty list.
		assertNull(queue.pollEventsByTime(t1));

		// everything up to the given time, earlier times first
		queue.addEvent(event(t1, "again"));
		// Polling up to 9:00 returns both times in one list, 8:00:00 before 8:00:05, although
		// "late" was added first.
		assertEquals(List.of("again", "late"), sources(queue.pollEventsByTime(Time.getInstance(9, 0, 0))));
		assertNull(queue.getNextEventTime());

		queue.addEvent(event(t2, "cleared"));
		queue.clearAllEvents();
		assertNull(queue.getNextEventTime());
	}
}
