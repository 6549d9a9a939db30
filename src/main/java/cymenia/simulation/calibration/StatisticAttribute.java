/*
 * Running delay statistics: the count of all observations, the count of positive ones and their
 * summed duration.
 */
package cymenia.simulation.calibration;

import cymenia.units.Duration;

public class StatisticAttribute {
	StatisticAttribute(Duration delay) {
		addDelay(delay);
	}
	
	StatisticAttribute(Duration totalDelay, int delayCount, int count) {
		this.totalDelay = totalDelay;
		this.delayCount = delayCount;
		this.count = count;
	}
	
	/**
	 * Only positive delays add to the total and the delayed count, while every delay adds to
	 * count. For 0, 60 and 120 seconds the mean is 180/3 = 60 seconds and the probability 2/3.
	 */
	public void addDelay(Duration delay) {
		if(delay.getTotalSeconds()>0) {
			totalDelay = Duration.add(totalDelay, delay);
			delayCount++;
		}
		count++;
	}
	
	public Duration getMean() {
		return Duration.fromTotalSecond(totalDelay.getTotalSeconds()/count);
	}
	
	public double getProbability() {
		return (double)delayCount/count;
	}
	
	public int getCount() {
		return count;
	}
	
	private Duration totalDelay = Duration.fromTotalSecond(0);
	private int delayCount = 0;
	private int count = 0;
}
