/*
 * Dispatching system for swarm-based re-optimization that keeps a time-ordered record of decision
 * loggers. getOrCreateLogger lazily creates one logger per time, and getSIROvsFCFSTimeline exposes
 * them read-only.
 */
package cymenia.swarmintelligence.dispatching;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.actions.Action;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.swarmintelligence.SwarmManager;
import cymenia.units.Time;

/**
 * Dispatching system used in Swarm Intelligence-based Re-optimization
 */
public class SIRODispatchingSystem extends DispatchingSystem {

	public static SIRODispatchingSystem getInstance(SwarmManager swarmManager) {
		return new SIRODispatchingSystem(swarmManager);
	}

	private SIRODispatchingSystem(SwarmManager swarmManager) {
		super(null);
	}

	@Override
	public Action dispatch(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		throw new UnsupportedOperationException();
	}

	public Map<Time, SIROvsFCFSDecisionLogger> getSIROvsFCFSTimeline() {
		return Collections.unmodifiableMap(timelineSIROvsFCFS);
	}

	/**
	 * Repeated calls with an equal time return the same logger, so entries for one time accumulate
	 * in one place.
	 */
	public SIROvsFCFSDecisionLogger getOrCreateLogger(Time time) {
		SIROvsFCFSDecisionLogger logger = timelineSIROvsFCFS.get(time);
		if (logger == null) {
			logger = new SIROvsFCFSDecisionLogger(time);
			timelineSIROvsFCFS.put(time, logger);
		}
		return logger;
	}

	/**
	 * A TreeMap, so the exposed timeline iterates in ascending time.
	 */
	private TreeMap<Time, SIROvsFCFSDecisionLogger> timelineSIROvsFCFS = new TreeMap<Time, SIROvsFCFSDecisionLogger>();

	public static int MAX_DISPO = 0;

}
