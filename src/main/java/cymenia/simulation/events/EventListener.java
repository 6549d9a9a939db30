package cymenia.simulation.events;

import java.util.List;

import cymenia.units.Time;

public abstract class EventListener {
	protected IEventManager eventManager;

	protected EventListener(IEventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Add a new event into event queue.
	 * This function is not multi-thread safe.
	 */
	public final void scheduleEvent(ScheduledEvent event) {
		eventQueue.addEvent(event);
	}
	
	/**
	 * Get next event time scheduled by the listener.
	 * 
	 * @return the time of the next event in the event queue
	 */
	public final Time getNextEventTime() {
		return eventQueue.getNextEventTime();
	}

	/**
	 * Poll events that happened before given time.
	 * 
	 * Null is returned if the listener isn't specified to listen.
	 * Null is returned if events are not found.
	 * 
	 * @return null if isListening() returns false.
	 * @return otherwise the events polled from the event queue.
	 */
	public final List<ScheduledEvent> pollEventsByTime(Time time) {
		if(isListening()){
			List<ScheduledEvent> events = eventQueue.pollEventsByTime(time);
			if(events!=null)
				return events;
		}
		return null;
	}

	protected final void clearAllEvents() {
		eventQueue.clearAllEvents();
	}

	/**
	 * Handling the event.
	 */
	public abstract void onEvent(ScheduledEvent event);
	
	/**
	 * Return this listener is in use or not
	 * */
	public abstract boolean isListening();


	private EventQueue eventQueue = new EventQueue();

}
