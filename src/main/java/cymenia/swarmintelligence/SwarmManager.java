/*
 * Listens to the simulation and, each time a movement authority is granted or a train terminates,
 * groups the active trains into swarms: chains of trains linked by following or exiting occupancy
 * conflicts. Each rebuild is stored in a timeline keyed by the event time. Swarms from the latest
 * timeline entry are reused when their member set is unchanged. Otherwise a new swarm with the
 * next id replaces them, and the old swarms are terminated at that time. Queries read the stored
 * timeline, and stop empties it and restarts ids at zero.
 */
package cymenia.swarmintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * SwarmManager is used to build swarms according to the information obtained
 * from the simulation.
 */
public class SwarmManager extends EventListener {

	/**
	 * Number of scanned partial routes whose end is not a RouteReleasingPoint after which the
	 * conflict search ahead of a train gives up. With 3, the search stops once the third such
	 * route has been fully checked.
	 */
	public static int DEPTH = 3;

	private boolean DEBUG = false;

	public static SwarmManager getInstance(SingleSimulationManager simulator) {
		return new SwarmManager(simulator);
	}

	/**
	 * Registering here is what makes the simulator deliver events to onEvent; each getInstance
	 * call builds and registers a separate listener.
	 */
	private SwarmManager(SingleSimulationManager simulator) {
		super(simulator);
		simulator.registerExternalListerner(this);
		this.simulator = simulator;
	}

	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		if (event instanceof MovementAuthorityGrantedEvent
				|| event instanceof TrainTerminateEvent) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onEvent(ScheduledEvent event) {
		if (event instanceof MovementAuthorityGrantedEvent) {
			Set<Swarm> swarmSet = buildSwarms(event.getScheduleTime());

			if (DEBUG) {
				System.out.println(event.getScheduleTime()
						+ " number of swarms: " + swarmSet.size());
			}
		}

		if (event instanceof TrainTerminateEvent) {
			Set<Swarm> swarmSet = buildSwarms(event.getScheduleTime());

			if (DEBUG) {
				System.out.println(event.getScheduleTime()
						+ " number of swarms: " + swarmSet.size());
			}
		}
	}

	@Override
	public boolean isListening() {
		return true;
	}

	public void stop() {
		swarmTimeLine.clear();
		swarmId = 0;
	}

	/**
	 * Walks the sorted timeline and keeps the last entry whose key is not after the given time.
	 * With entries at 10 and 20, time 15 returns the set from 10, while time 5 returns an empty
	 * list. The result is a read-only view of the stored set.
	 */
	public Collection<Swarm> getSwarms(Time time) {
		Collection<Swarm> swarms = null;
		for (Map.Entry<Time, Set<Swarm>> entry : swarmTimeLine.entrySet()) {
			if (entry.getKey().compareTo(time) > 0) {
				break;
			}

			swarms = Collections.unmodifiableCollection(entry.getValue());
		}

		if (swarms != null) {
			return swarms;
		} else {
			return new ArrayList<Swarm>();
		}
	}

	/**
	 * Returns the first swarm at that time that contains the train, or null if no swarm recorded
	 * at or before that time holds it.
	 */
	public Swarm getSwarm(AbstractTrainSimulator train, Time time) {
		for (Swarm swarm : getSwarms(time)) {
			if (swarm.getTrains().contains(train)) {
				return swarm;
			}
		}

		return null;
	}

	public IInfrastructureElementAllocation getInfrastructureElementAllocation(
			InfrastructureElement element) {
		return simulator.getInfrastructureSimulator()
				.getInfrastructureElementAllocation(element);
	}

	/**
	 * return a set of new created Swarms. If the Swarms exist in the last time,
	 * this method does not create new swarm but returns the swarm existing in
	 * the last time.
	 */
	private Set<Swarm> buildSwarms(Time time) {
		// Deal with non-terminated Swarm in last time

		// 1. get all non-terminated Swarms in last time step
		Set<Swarm> nonTerminatedSwarmsForLastTime = getNonTerminatedSwarmSetForLastTime();

		// 2. if there is any terminated train in the swarm, the swarm is
		// terminated
		// 3. put non-terminated trains in non-terminated swarm into map
		Map<AbstractTrainSimulator, Swarm> activeTrainSwarmMap = new HashMap<AbstractTrainSimulator, Swarm>();
		// A member whose train status is 3 ends its whole swarm at this time. Only swarms that
		// survive map their trains, so that those trains can keep their swarm below.
		for (Swarm swarm : nonTerminatedSwarmsForLastTime) {
			for (AbstractTrainSimulator train : swarm.getTrains()) {
				if (train.getTrain().getStatus() == 3) {
					swarm.terminate(time);
				}
			}
			if (!swarm.isTerminated()) {
				for (AbstractTrainSimulator train : swarm.getTrains()) {
					activeTrainSwarmMap.put(train, swarm);
				}
			}
		}

		// Find following and exit conflicts
		Map<AbstractTrainSimulator, List<OccupancyConflict>> occupierConflictMap = new HashMap<AbstractTrainSimulator, List<OccupancyConflict>>();
		// Each active train contributes at most one conflict, the first found ahead of it, filed
		// under the train it conflicts with.
		for (AbstractTrainSimulator train : simulator.getActiveTrains()) {
			OccupancyConflict followintOrExiting = findFurtherDirectFollowingAndExitConflict(train);
			if (followintOrExiting != null) {
				List<OccupancyConflict> conflictList = occupierConflictMap
						.get(followintOrExiting.getFirstTrain());
				if (conflictList == null) {
					conflictList = new ArrayList<OccupancyConflict>();
					occupierConflictMap.put(followintOrExiting.getFirstTrain(),
							conflictList);
				}
				conflictList.add(followintOrExiting);
			}
		}

		// Keep only conflicts whose first train has a single follower
		List<OccupancyConflict> allConflicts = new ArrayList<OccupancyConflict>();
		for (Map.Entry<AbstractTrainSimulator, List<OccupancyConflict>> entry : occupierConflictMap
				.entrySet()) {
			List<OccupancyConflict> conflictList = entry.getValue();
			// Leaders with two or more conflicting trains behind them are dropped, so each kept
			// leader points to exactly one next train.
			if (conflictList.size() == 1) {
				allConflicts.add(conflictList.get(0));
			}
		}

		// Build or update swarm sets
		Set<Swarm> swarmSet = new HashSet<Swarm>();
		Set<AbstractTrainSimulator> processedTrains = new HashSet<AbstractTrainSimulator>();
		// Trains already placed in a chain are skipped, so each active train ends up in one swarm
		// per rebuild.
		for (AbstractTrainSimulator train : simulator.getActiveTrains()) {
			if (processedTrains.contains(train)) {
				continue;
			}

			// Add all involved active train for the swarm
			// first trace leading train
			AbstractTrainSimulator currentTrain = train;
			HashSet<AbstractTrainSimulator> trainSet = new HashSet<AbstractTrainSimulator>();
			trainSet.add(currentTrain);
			boolean hasNewTrainAdded = true;
			// Steps backwards by finding a conflict whose next train is the current one and moving
			// to its first train. The break restarts the search from the new current train. With
			// conflicts A then B and B then C, seeding with B adds A here.
			while (hasNewTrainAdded) {// loop leading train
				hasNewTrainAdded = false;
				for (OccupancyConflict conflict : allConflicts) {
					if (conflict.getNextTrain().equals(currentTrain)) {
						currentTrain = conflict.getFirstTrain();
						trainSet.add(conflict.getFirstTrain());
						hasNewTrainAdded = true;
						break;
					}
				}
			}

			// then trace following train
			currentTrain = train;
			hasNewTrainAdded = true;
			// Mirrors the backward walk. In the same example, seeding with B adds C, which gives
			// the set A, B, C.
			while (hasNewTrainAdded) {// loop following train
				hasNewTrainAdded = false;
				for (OccupancyConflict conflict : allConflicts) {
					if (conflict.getFirstTrain().equals(currentTrain)) {
						currentTrain = conflict.getNextTrain();
						trainSet.add(conflict.getNextTrain());
						hasNewTrainAdded = true;
						break;
					}
				}
			}

			// check if new swarm has occurred
			Swarm newSwarm;
			Swarm lastSwarm = activeTrainSwarmMap.get(train);
			// The old swarm is reused only if the seed train's previous swarm has exactly these
			// members. Otherwise every previous swarm of any member is terminated at this time.
			if (lastSwarm == null || !hasSameTrains(lastSwarm, trainSet)) {
				newSwarm = Swarm.create(Integer.valueOf(swarmId++), trainSet,
						time);
				swarmSet.add(newSwarm);

				// terminate out-dated swarms
				for (AbstractTrainSimulator trainInNewSwarm : trainSet) {
					lastSwarm = activeTrainSwarmMap.get(trainInNewSwarm);
					if (lastSwarm != null) {
						lastSwarm.terminate(time);
					}
				}
			} else {
				swarmSet.add(lastSwarm);
			}
			processedTrains.addAll(trainSet);
		}

		// put new swarms into time series
		if (swarmSet != null && swarmSet.size() > 0) {
			// Only non-empty rebuilds are recorded. A second rebuild at the same time replaces the
			// earlier entry.
			swarmTimeLine.put(time, swarmSet);
		}

		return swarmSet;
	}

	/**
	 * Equal sizes together with every swarm member being in the set are taken as the same
	 * membership.
	 */
	private boolean hasSameTrains(Swarm swarm, HashSet<AbstractTrainSimulator> trainSet) {
		if (swarm.getTrains().size() == trainSet.size()) {
			for (AbstractTrainSimulator swarmTrain : swarm.getTrains()) {
				if (trainSet.contains(swarmTrain)) {
					continue;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * return First following conflict and exiting after a direct conflict
	 */
	private OccupancyConflict findFurtherDirectFollowingAndExitConflict(
			AbstractTrainSimulator train) {
		// Scans the train's maximum required resources in order, looking at each partial route
		// edge for other trains occupying it. The first non-NONE overlap with any occupied edge
		// decides the result. FOLLOWING or EXITING produces a conflict, and any other overlap type
		// ends the search with null.
		int countRoute = 0;
		for (IInfrastructureResource resource : train
				.getMaximumRequiredResources()) {
			// count route
			if (resource instanceof PartialRouteResource) {
				PartialRoute partialRoute = ((PartialRouteResource) resource)
						.getPartialRoute();
				if (partialRoute.getEnd() instanceof RouteReleasingPoint) {
					;// do nothing
				} else {
					countRoute++;
				}

				for (LinkEdge edge : resource.getPath().getEdges()) {
					IInfrastructureElementAllocation allocation = simulator
							.getInfrastructureSimulator()
							.getInfrastructureElementAllocation(
									edge.getLink().getInfrastructureElement());

					// Elements without an allocation have no occupiers to check.
					if (allocation != null) {
						for (AbstractTrainSimulator occupier : allocation
								.getOccupiers(edge)) {
							if (!occupier.equals(train)) {// conflict found
								for (IInfrastructureResource occupierResource : occupier
										.getOccupiedResources()) {
									for (LinkEdge occupiedEdge : occupierResource
											.getPath().getEdges()) {
										OverlapType type = occupiedEdge
												.getOverlapType(edge);
										if (!type.equals(OverlapType.NONE)) {
											if (type
													.equals(OverlapType.FOLLOWING)
													|| type.equals(OverlapType.EXITING)) {
												TrainAttribute trainAttribute = TrainAttribute
														.getInstance(train,
																resource);
												TrainAttribute otherTrainAttribute = TrainAttribute
														.getInstanceOccupied(
																occupier,
																occupierResource);

												// The occupier is passed first and the requesting
												// train second, which is what makes the occupier the
												// leader in buildSwarms.
												return OccupancyConflict
														.createOccupancyConflictState(
																type,
																otherTrainAttribute,
																trainAttribute);
											} else {
												return null;
											}
										}
									}
								}
							}
						}

					}
				}

				if (countRoute >= DEPTH) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Before any swarm has been recorded, this returns an empty set, so the first rebuild creates
	 * only new swarms.
	 */
	private Set<Swarm> getNonTerminatedSwarmSetForLastTime() {
		Set<Swarm> swarms = new HashSet<Swarm>();
		if (swarmTimeLine.lastEntry() != null) {
			Set<Swarm> allSwarms = swarmTimeLine.lastEntry().getValue();
			for (Swarm swarm : allSwarms) {
				if (!swarm.isTerminated()) {
					swarms.add(swarm);
				}
			}
		}
		return swarms;
	}

	/**
	 * Return swarm logger. If simulation is running, the returned logger
	 * contains information up to now.
	 */
	public SwarmLogger getLogger() {
		// Tells the logger whether the timeline may still grow.
		if (simulator.getStatus() == SingleSimulationManager.RUNNING) {
			return SwarmLogger.getInstance(swarmTimeLine, true);
		} else {
			return SwarmLogger.getInstance(swarmTimeLine, false);
		}
	}

	private SingleSimulationManager simulator;

	/**
	 * Concurrent and sorted by Time, so lookups by time walk the entries in ascending order.
	 */
	private ConcurrentSkipListMap<Time, Set<Swarm>> swarmTimeLine = new ConcurrentSkipListMap<Time, Set<Swarm>>();
	/**
	 * Incremented for each new swarm; reset by stop.
	 */
	private int swarmId = 0;
}
