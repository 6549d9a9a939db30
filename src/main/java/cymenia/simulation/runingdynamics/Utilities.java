/*
 * Chooses a running-dynamics calculator by integer mode: MIN_CALCULATOR gives MinRunningTimeRDC,
 * OPT_CALCULATOR gives MinEnergyRDC, and SIMPLE_CALCULATOR or any unrecognised value gives the
 * simple reserve-rate calculator.
 */
package cymenia.simulation.runingdynamics;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.timetable.dto.TripSection;

public class Utilities {

	/**
	 * 最小の運転曲線計算モデル
	 */
	public static final int SIMPLE_CALCULATOR = 0;

	/**
	 * 最短時間の運転曲線計算モデル
	 */
	public static final int MIN_CALCULATOR = 1;

	/**
	 * 最小エネルギーの運転曲線計算モデル
	 */
	public static final int OPT_CALCULATOR = 2;

	public static IRunningDynamicCalculator getCalculator(TrainDefinition trainDef, TripSection tripSection, int mode) {
		switch (mode) {
			case MIN_CALCULATOR:
				return new MinRunningTimeRDC(trainDef, tripSection);
			case OPT_CALCULATOR:
				return new MinEnergyRDC(trainDef, tripSection);
			default:
				return new SimpleRunningDynamicsCalculator(trainDef, tripSection);
		}
	}

}
