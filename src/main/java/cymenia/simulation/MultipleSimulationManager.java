/*
 * Runs a batch of independent simulations of one timetable, each with its own generated
 * disturbances, and collects the delay log of each run. start() first builds a
 * DisturbanceGenerator from the timetable's trips and the disturbance definitions. It then creates
 * one SingleSimulationManager per index, submits each to a fixed thread pool and waits for all of
 * them. Finally it copies each run's DelayLogger into the loggers slot with the same index.
 * setDispatchingSystem must be called before start() to take effect, and getSingleSimulator,
 * getDisturbances and getLoggers only return run results after start() has completed.
 */
package cymenia.simulation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.DispatchingSystem;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbancesForSingleSimulation;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;

public class MultipleSimulationManager {

	private IInfrastructureServiceUtility ifServiceUtility;
	private IRollingStockServiceUtility rsServiceUtility;
	private ITimetableServiceUtility ttServiceUtility;
	private InfrastructureSimulator infrastructureSimulator;
	private DispatchingSystem dispatching;
	
	/**
	 * The List is passed on as a Collection and stored as is; size is the number of runs and also
	 * the length of the loggers and simulators arrays.
	 */
	public static MultipleSimulationManager getInstance(
			IInfrastructureServiceUtility ifServiceUtility, 
			IRollingStockServiceUtility rsServiceUtility, 
			ITimetableServiceUtility ttServiceUtility,
			List<DisturbanceDefinition> distrubanceDefinitions, 
			int size) {

		return new MultipleSimulationManager(ifServiceUtility, rsServiceUtility, ttServiceUtility, distrubanceDefinitions, size);
	}
	
	private MultipleSimulationManager(
			IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility,
			Collection<DisturbanceDefinition> distrubanceDefinitions, 
			int size) {
			
			this.ifServiceUtility = ifServiceUtility;
			this.rsServiceUtility = rsServiceUtility;
			this.ttServiceUtility = ttServiceUtility;
			
			this.distrubanceDefinitions = distrubanceDefinitions;
			this.size = size;
			// The array is sized once here. A slot stays null for any run whose simulator has no
			// DelayLogger after start().
			this.loggers = new DelayLogger[this.size];
	}

	/**
	 * Dispatching System 
	 */
	public void setDispatchingSystem(DispatchingSystem dispatchingSystem)
	{
		this.dispatching = dispatchingSystem;
	}

	public DispatchingSystem getDispatchingSystem()
	{
		return this.dispatching;
	}
	
	/**
	 * The simulators array exists only after start() has run with non-null definitions, and index
	 * must be in 0..size-1.
	 */
	public SingleSimulationManager getSingleSimulator(int index) {
		return this.simulators[index];
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public void start() {
		// Null bounds mean the whole timetable is used, both for generating disturbances and for
		// selecting trips in each run.
		start(null, null);
	}
	
	
	public void start(Time from, Time to) {
		
		if (this.distrubanceDefinitions != null) {
			
			// Trips are restricted only when both bounds are given. With one bound the generator
			// sees all trips, while each run still filters its trips by that single bound through
			// setTimePeriod.
			if(from != null && to != null) {
				this.disturbanceGenerator = new DisturbanceGenerator(
						this.ttServiceUtility.getTimetableService().findAllTrips(from, to), 
						this.distrubanceDefinitions, 
						this.size);
			} else {
				this.disturbanceGenerator = new DisturbanceGenerator(
						this.ttServiceUtility.getTimetableService().findAllTrips(), 
						this.distrubanceDefinitions, 
						this.size);
			}
			
			// Must run before the loop below, because getDisturbances(i) reads what this builds.
			this.disturbanceGenerator.buildDisturbances();
			
			// a dispatching system holds the state of one run: the runs that share it take turns
			ExecutorService pool = Executors.newFixedThreadPool(this.dispatching != null ? 1 : this.size);
			
			// Holds one future per run, in index order, so the runs can be awaited after all have
			// been submitted.
			Collection<Future<?>> futures = new LinkedList<Future<?>>();
			this.simulators = new SingleSimulationManager[this.size];
			for (int i = 0; i < this.size; i++) {
				
				this.simulators[i] = SingleSimulationManager.getInstance(
						this.ifServiceUtility, 
						this.rsServiceUtility, 
						this.ttServiceUtility, 
						this.disturbanceGenerator.getDisturbances(i));
				// Both bounds are passed even when null; SingleSimulationManager treats a null
				// bound as open on that side.
				this.simulators[i].setTimePeriod(from, to);
				if (this.dispatching != null) this.simulators[i].setDispatchingSystem(this.dispatching);
				// Submission starts the run as soon as a pool thread is free, so runs overlap
				// unless the pool has a single thread.
				futures.add(pool.submit(this.simulators[i]));
				
			}
			// shutdown lets the runs already queued finish but stops the pool from accepting new
			// ones, so its threads end once all runs are done.
			pool.shutdown();
			
			for(Future<?> future : futures) {
				try {
					// Blocks until that run ends. A failed or interrupted run is only printed, so
					// the loop still waits for every remaining run.
					future.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					continue;
				}
			}
			
			// All futures have completed here, so each simulator's logger is final when it is
			// read.
			for(int i = 0; i < this.size; i ++) {
				if(this.simulators[i].getDelayLogger() != null) {
					this.loggers[i] = this.simulators[i].getDelayLogger();
				}
			}
			
		}
	}
	
	public DelayLogger[] getLoggers() {
		return this.loggers;
	}
	
	public void stop() {
		// TODO Stop running threads ! 
	}

	public final InfrastructureSimulator getInfrastructureSimulator() {
		return this.infrastructureSimulator;
	}
	
	/**
	 * Only valid after start() has built the generator; otherwise the generator field is null.
	 */
	public final DisturbancesForSingleSimulation getDisturbances(int i) {
		return this.disturbanceGenerator.getDisturbances(i);
	}
	
	

	private int status = SingleSimulationManager.INACTIVE;
	
	protected DisturbanceGenerator disturbanceGenerator;
	/**
	 * This default is always overwritten by the constructor argument.
	 */
	private int size = 100;
	private Collection<DisturbanceDefinition> distrubanceDefinitions;
	private DelayLogger[] loggers;
	private SingleSimulationManager[] simulators;

}
