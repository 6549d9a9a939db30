/*
 * Accumulates delay observations for one station: count covers all of them, while delayCount and
 * totalDelay cover only positive delays, so the mean spreads delayed time over every observation.
 * Example: 0, 60 and 120 s give a mean of 60 s and probability 2/3.
 */
package cymenia.simulation.calibration.stochastic;

import cymenia.units.Duration;

public class StatisticAttribute{
	StatisticAttribute(Duration delay){
		addDelay(delay);
	}
	
	StatisticAttribute(Duration totalDelay, int delayCount, int count){
		this.totalDelay = totalDelay;
		this.delayCount = delayCount;
		this.count = count;
	}
	
	public void addDelay(Duration delay){
		if(delay.getTotalSeconds() > 0){
			this.totalDelay = Duration.add(this.totalDelay, delay);
			this.delayCount++;
		}
		this.count++;
	}
	
	public Duration getMean(){
		return Duration.fromTotalSecond(this.totalDelay.getTotalSeconds() / count);
	}
	
	public double getProbability(){
		return this.delayCount / (double)count;
	}
	
	public int getCount(){
		return this.count;
	} 
	
	private Duration totalDelay = Duration.fromTotalSecond(0);
	private int delayCount = 0;
	private int count = 0;
}
