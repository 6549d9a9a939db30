/*
 * Tells the infrastructure that a train gives up one resource at a given time; created only
 * through create, with the releasing train as the event source.
 */
package cymenia.simulation.events.toinfrastructure;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train releasing an infrastructure resource.
 */
public class ReleaseResourceEvent extends ScheduledEvent {

	public static ReleaseResourceEvent create(Time scheduleTime, IInfrastructureResource resource,
			AbstractTrainSimulator source) {
		return new ReleaseResourceEvent(scheduleTime, resource, source);
	}

	private ReleaseResourceEvent(Time scheduleTime, IInfrastructureResource resource, AbstractTrainSimulator source) {
		super(scheduleTime, source);
		this.resource = resource;
	}

	/**
	 * Narrows the return type by a cast, which cannot fail because the only constructor takes an
	 * AbstractTrainSimulator.
	 */
	@Override
	public AbstractTrainSimulator getSource() {
		return (AbstractTrainSimulator) source;
	}

	public IInfrastructureResource getResource() {
		return resource;
	}

	/**
	 * Formats as "[ReleaseResourceEvent]:time :train :resource"; a null time, source or resource
	 * makes it throw NullPointerException.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[ReleaseResourceEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getSource().getTrain().toString());
		sb.append(" :");
		sb.append(resource.toString());
		return sb.toString();
	}

	private final IInfrastructureResource resource;
}
