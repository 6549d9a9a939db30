/*
 * Receives scheduled simulation events and hands request, release and train-termination events to
 * the resource manager it creates in its constructor, which shares the same event manager and
 * dispatching system. Other code uses it to look up an element's current allocation, to retry
 * pending requests at a given time, and to reach the occupancy and pending logger.
 */
package cymenia.simulation.infrastructure;

import cymenia.dispatching.DispatchingSystem;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.units.Time;

public class InfrastructureSimulator extends EventListener {

    public InfrastructureSimulator(IEventManager eventManager, DispatchingSystem dispatchingSystem
    ) {
        super(eventManager);
        this.resourceManager = new InfrastructureResourceManager(eventManager, dispatchingSystem);
    }

    /**
     * The checks are separate ifs rather than else-if, so an event matching several types goes to
     * each handler in this order.
     */
    @Override
    public void onEvent(ScheduledEvent event) {
        if (event instanceof RequestResourceEvent) {
            RequestResourceEvent requestEvent = (RequestResourceEvent) event;
            resourceManager.processRequestEvent(requestEvent);
        }

        if (event instanceof ReleaseResourceEvent) {
            ReleaseResourceEvent releaseEvent = (ReleaseResourceEvent) event;
            resourceManager.processReleaseEvent(releaseEvent);
        }
        if (event instanceof TrainTerminateEvent) {
            TrainTerminateEvent trainTerminateEvent = (TrainTerminateEvent) event;
            resourceManager.processTrainTerminateEvent(trainTerminateEvent);
        }
    }

    /**
     * Reports itself as listening at all times.
     */
    @Override
    public boolean isListening() {
        return true;
    }

    public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
        return resourceManager.getInfrastructureElementAllocation(element);
    }


    /**
     * Returns true while requests remain pending after the retry, and false when none was free of
     * occupancy conflicts.
     */
    public boolean processPendingRequest(Time time) {
        return resourceManager.processRequests(time);
    }

    public InfrastructureOccupancyAndPendingLogger getOccupancyAndPendingLogger() {
        return resourceManager.getOccupancyAndPendingLogger();
    }

    private InfrastructureResourceManager resourceManager;

}
