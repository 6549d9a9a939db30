/*
 * Runs one discrete-event simulation of a timetable. initialize builds one train simulator per
 * selected trip and links each circulation trip to the simulator of its previous trip. It then
 * creates the infrastructure simulator, and every trip without a simulated predecessor gets a
 * start event. The run loop repeatedly moves the clock to the earliest time at which any listening
 * listener has an event, and processes all events due at that time. When no events remain, the
 * infrastructure simulator is asked to process pending requests, and the run ends once it reports
 * none. A DelayLogger is produced only if every train finished, and the dispatching system is
 * reset after each run. Every raised event is also copied to the registered external listeners.
 */
package cymenia.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.NoneDispatchingSystem;
import cymenia.infrastructure.interlocking.dto.InterlockingSetting;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbancesForSingleSimulation;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.FDTrainSimulator;
import cymenia.simulation.train.MBTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Coordinate;
import cymenia.units.Time;

/**
 *  시뮬레이션 엔진의 메인 클래스
 *  시뮬레이션 프로세스를 관리하는 역할 수행
 */
public class SingleSimulationManager implements IEventManager, Runnable {

	/**
	 * Status values held in the status field and returned by getStatus.
	 */
	public static int INACTIVE = 0;
	public static int RUNNING = 1;
	public static int TERMINATED = 2;
	
	private IInfrastructureServiceUtility ifServiceUtility;
	private IRollingStockServiceUtility rsServiceUtility;
	private ITimetableServiceUtility ttServiceUtility;
	private Time time;
	private InfrastructureSimulator infrastructureSimulator;

	
	public static SingleSimulationManager getInstance(
			IInfrastructureServiceUtility ifServiceUtility, 
			IRollingStockServiceUtility rsServiceUtility, 
			ITimetableServiceUtility ttServiceUtility) {
		return getInstance(ifServiceUtility, rsServiceUtility, ttServiceUtility, null);
	}

	
	public static SingleSimulationManager getInstance(
			IInfrastructureServiceUtility ifServiceUtility, 
			IRollingStockServiceUtility rsServiceUtility, 
			ITimetableServiceUtility ttServiceUtility,
			DisturbancesForSingleSimulation disturbances) {
		return new SingleSimulationManager(ifServiceUtility, rsServiceUtility, ttServiceUtility, disturbances);
	}
	
	
	private SingleSimulationManager(
			IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility, 
			DisturbancesForSingleSimulation disturbances) {
		
		this.ifServiceUtility = ifServiceUtility;
		this.rsServiceUtility = rsServiceUtility;
		this.ttServiceUtility = ttServiceUtility;
		this.disturbances = disturbances;
		// Default until setDispatchingSystem replaces it; the same instance is used by every run
		// of this manager.
		this.dispatching = NoneDispatchingSystem.getInstance();
	}

	
	/**
	 * @param Time from, Time to
	 */
	public void setTimePeriod(Time from, Time to) {
		// A null bound leaves that side open. initialize compares each trip's start time against
		// these bounds.
		this.from = from;
		this.to = to;
	}

	
	/**
	 * @param DispatchingSystem
	 */
	public void setDispatchingSystem(DispatchingSystem dispatchingSystem)
	{
		this.dispatching = dispatchingSystem;
	}

	
	public DispatchingSystem getDispatchingSystem()
	{
		return this.dispatching;
	}

	
	public Collection<EventListener> getListeners() 
	{
		// Read-only view backed by the live set, so its contents change as runs rebuild the
		// listeners.
		return Collections.unmodifiableCollection(this.eventListeners);
	}

	
	public int getStatus() 
	{
		return this.status;
	}

	
	@Override
	public void run() {
		
		// Clears and rebuilds the listeners and the train map, so run can be called again on the
		// same instance.
		initialize();
		
		// The map keeps insertion order, so start events are raised in the order the timetable
		// returned the trips.
		for (Map.Entry<Integer, AbstractTrainSimulator> entry : trainSimulatorMap.entrySet())
		{	
			AbstractTrainSimulator trainSimulator = entry.getValue();
			Trip trip = trainSimulator.getTripSection().getTrip();
			
			// 해당 열차가 순환열차인지 확인 
            if (trip.getCirculationDef() != null) {
            	
                Trip previousTrip = trip.getCirculationDef().findPreviousTrip(trip);
                
                // 순환열차에서 앞선 운행열차가 존재하고 시뮬레이션 대상인 상태라면
                if (previousTrip != null && trainSimulatorMap.containsKey(previousTrip.getId())) {
                	// 앞선 열차의 트레인 시뮬레이터에 현재 시뮬레이터를 다음 순환열차로 설정
                    trainSimulatorMap.get(previousTrip.getId()).setNextTrainInCirculation(trainSimulator);
                    // A trip whose predecessor is simulated gets no start event here; it is
                    // reached only through the predecessor's setNextTrainInCirculation link.
                    continue;
                }
            }
            
           //  각 AbstarctTrainSimulator별 운행개시 이벤트 생성
           this.raiseEventToTrain(
        		   TrainStartEvent.create(trainSimulator.getTripSection().getStartTime(), trainSimulator));
		}
		
		// The clock starts at 00:00:00 whatever the period is; the first loop pass jumps straight
		// to the earliest scheduled event.
		this.time = Time.getInstance(0, 0, 0);
		this.isForceStop = false;
		// Must be RUNNING before the loop, or the loop body never executes.
		this.status = RUNNING;
		
		
		while (this.status == RUNNING) 
		{
			
			// reset sets this flag while RUNNING; clearing it before leaving the loop lets a later
			// run start without stopping at once.
			if (this.isForceStop)
			{
				this.isForceStop = false;
				break;
			}
			
			// Returns null when no listening listener has a pending event.
			Time nextTime = processNextScheduledEvents(time);
			
			if (nextTime == null)
			{ 
				// 더 이상 처리할 이벤트가 없으며, 철도시설 관제 지연이 있는 경우..
				if (!this.infrastructureSimulator.processPendingRequest(time))
				{
					// When processPendingRequest returns true, the loop repeats at the same time
					// so events scheduled by those requests are picked up.
					this.status = TERMINATED;
				}
			}
			else
			{ 
				// 다음 이벤트 시간으로 이동. 및 이벤트 큐에 남아 있는 것이 있는 경우..
				this.time = nextTime;
				continue;
			}
		}
		
		// TODO - 개별 열차를 기준으로 해서 에러가 발생했으나 계속 운행 중인 열차가 있는지 판단
		boolean isFailed = false;
		// A single train not in TERMINATED status marks the whole run as failed.
		for(AbstractTrainSimulator train: this.trainSimulatorMap.values()) {
			// 3: 운행 종료 상태
			if(train.getTrain().getStatus() != SimpleTrain.TERMINATED) {
				isFailed = true;
				break;
			}
		}
		
		// 에러가 발생하지 않은 시뮬레이션 수행의 결과만을 받아 독립적 모니터링 수행
		if(!isFailed) {
			// The logger takes the final clock value. On a failed run delayLogger keeps its
			// previous value, which is null for a fresh instance.
			this.delayLogger = new DelayLogger(this.time);
			this.delayLogger.logDelays(this.trainSimulatorMap.values());
		}
		
		// With a shared dispatching system, this reset happens after each run and before the next
		// run on the single pool thread.
		this.getDispatchingSystem().reset(this.time);
	}

	
	public void reset() 
	{
		// Only signals the loop to stop; the fields below are cleared immediately, whether or not
		// the loop has exited yet.
		if (this.getStatus() == SingleSimulationManager.RUNNING)
			this.isForceStop = true;

		this.status = SingleSimulationManager.INACTIVE;
		this.eventListeners.clear();
		this.infrastructureSimulator = null;
		// Called before time is cleared, so the dispatching system receives the last simulated
		// time.
		this.getDispatchingSystem().reset(this.time);
		this.time = null;
	}
	
	
	/**
	 * Simulates a single trip. The false argument means it always uses a FDTrainSimulator.
	 */
	public void run_individual(Trip trip, boolean isComm) {
		
		this.status = INACTIVE;
		this.time = Time.getInstance(0,  0,  0);
		this.eventListeners.clear();
		
		this.initIndividualTrainSimulator(trip, false);
		
		if (this.dispatching == null) {
			this.dispatching = NoneDispatchingSystem.getInstance();
		}
			
		this.dispatching.initialize();
		this.infrastructureSimulator = new InfrastructureSimulator(this, this.dispatching);
		this.eventListeners.add(this.infrastructureSimulator);
		
		for (Map.Entry<Integer, AbstractTrainSimulator> entry : this.trainSimulatorMap.entrySet()) {
			AbstractTrainSimulator sim = entry.getValue();
			this.raiseEventToTrain(TrainStartEvent.create(sim.getTripSection().getStartTime(), sim));
		}
		
		// Ends when no listener has a pending event; unlike run, pending infrastructure requests
		// are not processed here.
		while (this.time != null) {
			Time nextTime = this.processNextScheduledEvents(time);
			this.time = nextTime;
		}
		
		this.status = TERMINATED;
	}
	
	
	public Time getTime() {
		return this.time;
	}

	
	@Override
	public void raiseEventToTrain(AbstractEventToTrain event) {
		
		// The event is queued on its own target listener first, then copied to every external
		// listener.
		event.getListener().scheduleEvent(event);
		
		// external module을 위한 것
		// TODO EventListener를 대상화 시켜야 함
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	
	@Override
	public void raiseSelfEventToTrain(ScheduledEvent event) {
		((AbstractTrainSimulator) event.getSource()).scheduleEvent(event);
		
		// external module을 위한 것
		// TODO EventListener를 대상화 시켜야 함
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	
	@Override
	public void raiseEventToInfrastructure(ScheduledEvent event) {
		// Needs initialize or run_individual to have created the infrastructure simulator; reset
		// sets it back to null.
		this.infrastructureSimulator.scheduleEvent(event);
		
		// external module을 위한 것
		// TODO EventListener를 대상화 시켜야 함
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	
	@Override
	public void registerExternalListerner(EventListener listener) {
		externalListeners.add(listener);
	}

	
	public final InfrastructureSimulator getInfrastructureSimulator() {
		return this.infrastructureSimulator;
	}

	
	public final List<AbstractTrainSimulator> getTrainSimulators() {
		// A fresh copy in map insertion order, so callers may change it without affecting the map.
		ArrayList<AbstractTrainSimulator> list = new ArrayList<AbstractTrainSimulator>();
		list.addAll(this.trainSimulatorMap.values());
		return list;
	}

	
	/**
	 * Scans only the internal listeners and keeps train simulators whose train has ACTIVE status.
	 */
	public Collection<AbstractTrainSimulator> getActiveTrains() 
	{
		ArrayList<AbstractTrainSimulator> trains = new ArrayList<AbstractTrainSimulator>();
		
		for (EventListener listener : eventListeners) 
		{
			if (listener instanceof AbstractTrainSimulator) 
			{
				AbstractTrainSimulator trainSimulator = (AbstractTrainSimulator) listener;
				// 1: 운행 중 상태
				if (trainSimulator.getTrain().getStatus() == SimpleTrain.ACTIVE) 
				{
					trains.add(trainSimulator);
				}
			}
		}
		return trains;
	}

	
	public Map<AbstractTrainSimulator, List<Coordinate>> getTrainCoordinates(Time time) 
	{
		Map<AbstractTrainSimulator, List<Coordinate>> map = new HashMap<>();
		// An inactive manager yields an empty map. Trains whose last coordinates are null are left
		// out.
		if (this.status == INACTIVE) return map;
		
		for (EventListener listener : eventListeners) 
		{
			if (listener instanceof AbstractTrainSimulator) 
			{
				AbstractTrainSimulator trainSimulator = (AbstractTrainSimulator) listener;
				List<Coordinate> coordinates = trainSimulator.getLastCoordinates(time);
				
				if (coordinates != null) {
					map.put(trainSimulator, coordinates);
				}
			}
		}
		return map;
	}
	
	
	public DelayLogger getDelayLogger() {
		return this.delayLogger;
	}

	
	private void initialize() 
	{
		// Clears the previous run's state, so the train map only ever holds trips selected for
		// this run.
		this.status = INACTIVE;
		this.time = null;
		this.eventListeners.clear();
		this.trainSimulatorMap.clear();
		
		// A trip is kept when its start time lies within the bounds, both ends inclusive. With
		// from = 06:00, a trip starting at 05:59 is skipped and one starting at 06:00 is kept.
		// Trips whose number is one of the four listed values are always skipped.
		for (Trip trip : ttServiceUtility.getTimetableService().findAllTrips()) 
		{
			// 시뮬레이션 대상이 아닌 경우 skip
			if (	(this.from != null && trip.getStartTime().compareTo(this.from) < 0) 
					|| (this.to != null && trip.getStartTime().compareTo(this.to) > 0)
					|| trip.getNumber().equals("94112")
					|| trip.getNumber().equals("94114") 
					|| trip.getNumber().equals("24998")
					|| trip.getNumber().equals("95610")
					) continue;
			
			// TODO Check how to determine the type of a train 
			boolean movingBlock = false;
			// Only the first trip section decides whether the whole trip uses the moving-block
			// simulator.
			TripSection tripSection = trip.getTripSections().get(0);
			if(tripSection.getTrainDefinition().isSupport(ATPSystem.ETCS3)) {
				movingBlock = true;

			}
			
			this.initIndividualTrainSimulator(trip, movingBlock);
		}
		
		// Initialized after all train simulators exist and before the infrastructure simulator
		// that receives it is built.
		this.dispatching.initialize();
			
		this.infrastructureSimulator = new InfrastructureSimulator(this, dispatching);
		this.eventListeners.add(infrastructureSimulator);
	}

	
	/**
	 * Builds a simulator for the first trip section whose path has at least one route and ignores
	 * later sections. For example, if a trip has three sections and the first has no routes, the
	 * second section is used. Returns null if no section has routes.
	 */
	private AbstractTrainSimulator initIndividualTrainSimulator(Trip trip, boolean isMovingBlock) 
	{
		for (TripSection tripSection : trip.getTripSections()) 
		{
			SimpleTrain simpleTrain = rsServiceUtility.getRollingStockService()
					.buildSimpleTrain(tripSection.getTrainDefinition(), trip.getNumber());
			TripPathManager trainPathManager = new TripPathManager(tripSection, ifServiceUtility);
			
			List<Route> routes = trainPathManager.getRoutes();
			
			if (routes == null || routes.size() <= 0) continue;
			
			AbstractTrainSimulator trainSimulator = null;
			
			// Each train simulator gets its own new InterlockingSetting.
			InterlockingSetting ITS = new InterlockingSetting();

			if(!isMovingBlock) {
				trainSimulator = FDTrainSimulator.getInstance(
						this, tripSection, simpleTrain, routes, ITS);
			} else {
				// The moving-block simulator takes no routes, yet the routes check above still
				// applies to it.
				trainSimulator = MBTrainSimulator.getInstance(
						this, tripSection, simpleTrain, ITS);
			}

			eventListeners.add(trainSimulator);
			// Keyed by trip id, so each trip has at most one simulator; circulation linking in run
			// relies on these ids.
			trainSimulatorMap.put(trainSimulator.getTripSection().getTrip().getId(), trainSimulator);
			
			if (disturbances != null) {
				// Without disturbances, the train simulator keeps whatever disturbances it had by
				// default.
				trainSimulator.setDisturbances(this.disturbances.getDisturbanceMapByTrip(trainSimulator.getTripSection().getTrip()));	
			}
			
			return trainSimulator;
		}
		
		return null;
	}
	
	
	/**
	 * Finds the earliest next event time over all listening listeners, internal and external.
	 * Every listener due at exactly that time then polls and handles its events in order. For
	 * example, if A is next at 08:00 and B and C at 07:55, only B and C are processed now and
	 * 07:55 is returned. The listener list is copied first, so events scheduled while handling are
	 * picked up on the next call.
	 */
	private Time processNextScheduledEvents(Time lastTime) 
	{
		Time nextTime = null;
		
		List<EventListener> scheduledListeners = new ArrayList<EventListener>();
		
		List<EventListener> allListeners = new ArrayList<>();
		allListeners.addAll(eventListeners);
		allListeners.addAll(externalListeners);

		Map<EventListener, List<ScheduledEvent>> scheduledEventsMap = new HashMap<>();
		
		for (EventListener listener : allListeners)
		{
			// Listeners that are not listening are skipped even if they have queued events.
			if (!listener.isListening()) continue;

			Time time = listener.getNextEventTime();
			if (time == null) continue;

			if (nextTime == null || time.compareTo(nextTime) < 0) 
			{
				nextTime = time;
				scheduledListeners.clear();
				scheduledListeners.add(listener);
			}
			else if (time.compareTo(nextTime) == 0) 
			{
				scheduledListeners.add(listener);
			} 
		}
		
		if (nextTime != null) {
			for (EventListener listener : scheduledListeners) {
				List<ScheduledEvent> events = listener.pollEventsByTime(nextTime);
				
				if (events != null) {
					scheduledEventsMap.put(listener, events);
					
					for (ScheduledEvent event : events) {
						listener.onEvent(event);
					}
				}
			}
			return nextTime;
		}
		
		return nextTime;
	}
	

// Private attributes
	private LinkedHashMap<Integer, AbstractTrainSimulator> trainSimulatorMap = new LinkedHashMap<>();
	private DispatchingSystem dispatching;
	/**
	 * A hash set, so the order in which listeners are scanned and handled at one time is not
	 * defined.
	 */
	private Set<EventListener> eventListeners = new HashSet<>();
	/**
	 * Filled only by registerExternalListerner and never cleared by reset or initialize, so
	 * external listeners persist across runs.
	 */
	private Set<EventListener> externalListeners = new HashSet<>();
	private int status = SingleSimulationManager.INACTIVE;
	/**
	 * Set by reset and read by the run loop.
	 */
	private boolean isForceStop = false;
	private DisturbancesForSingleSimulation disturbances; 
	private Time from;
	private Time to;
	/**
	 * Set only by run, and only when every train terminated.
	 */
	private DelayLogger delayLogger;
	

}
