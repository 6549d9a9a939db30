/*
 * Holds one row of the optimizer's result tables: the bottleneck a trial targeted, the distance
 * and speed of its limit, and the bottleneck, headway and transport time the simulation then gave.
 * Values are set once in the constructor and only read afterwards.
 */
package cymenia.simulation.capacity;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class OptimizeHeadwayInfo {
	
	/**
	 * Trial count at creation; 0 with a null target marks the baseline row.
	 */
	private Integer round;
	private IInfrastructureResource toBeOptimizedBottleneck;
	private Length distance;
	private Velocity velocity;
	/**
	 * Resource with the longest occupancy after the trial, which may differ from
	 * toBeOptimizedBottleneck.
	 */
	private IInfrastructureResource bottleneck;
	private Duration headway;
	private Duration transportTime;
	
	public OptimizeHeadwayInfo(Integer round,
			IInfrastructureResource toBeOptimizedBottleneck,
			Length distance, Velocity velocity,
			IInfrastructureResource bottleneck,
			Duration headway, Duration transportTime) {
		this.round = round;
		this.toBeOptimizedBottleneck = toBeOptimizedBottleneck;
		this.bottleneck = bottleneck;
		this.distance = distance;
		this.velocity = velocity;
		this.headway = headway;
		this.transportTime = transportTime;
	}
	
	public Integer getRound() {
		return round;
	}

	public IInfrastructureResource getToBeOptimizedBottleneck() {
		return toBeOptimizedBottleneck;
	}
	
	public Length getDistance() {
		return distance;
	}
	
	public Velocity getVelocity() {
		return velocity;
	}
	
	public IInfrastructureResource getBottleneck() {
		return bottleneck;
	}
	
	public Duration getHeadway() {
		return headway;
	}

	public Duration getTransportTime() {
		return transportTime;
	}
}
