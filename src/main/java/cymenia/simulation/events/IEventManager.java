package cymenia.simulation.events;

import cymenia.simulation.events.totrain.AbstractEventToTrain;

/**
 * Routes events to the trains, to the infrastructure and to external listeners.
 */
public interface IEventManager {

	void raiseEventToTrain(AbstractEventToTrain event);

	void raiseSelfEventToTrain(ScheduledEvent event);

	void raiseEventToInfrastructure(ScheduledEvent event);

	void registerExternalListerner(EventListener listener);
}
