/*
 * Fits the parameters of disturbance distributions so that simulated delays match a target. A run
 * without disturbances first supplies the train list for the CalibrationEvaluator. Each round then
 * estimates one partial derivative per parameter by rerunning with that parameter shifted, updates
 * the parameters with an RPROP-style rule, and simulates again. Parameters are kept as a flat list
 * divided by maxDisturbanceInSecond, in the order of the definitions that have a distribution, and
 * are turned back into definitions before each run.
 */
package cymenia.simulation.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;
import cymenia.util.random.DistributionDefinition;

public class Calibrator {
	public static Calibrator getInstance(
			IInfrastructureServiceUtility ifServiceUtility, 
			IRollingStockServiceUtility rsServiceUtility, 
			ITimetableServiceUtility ttServiceUtility, 
			List<DisturbanceDefinition> distrubanceDefinitions, 
			DelayLogger[] target) {
		return new Calibrator(ifServiceUtility, rsServiceUtility, ttServiceUtility, 
				distrubanceDefinitions, target);
	}
	
	private Calibrator(
			IInfrastructureServiceUtility ifServiceUtility, 
			IRollingStockServiceUtility rsServiceUtility, 
			ITimetableServiceUtility ttServiceUtility, 
			List<DisturbanceDefinition> distrubanceDefinitions, 
			final DelayLogger[] target) {
		this.infraServiceUtility = ifServiceUtility;
		this.rollingStockServiceUtility = rsServiceUtility;
		this.timetableServiceUtility = ttServiceUtility;
		this.distrubanceDefinitions = distrubanceDefinitions;
		this.target = target;
	}
	
	/**
	 * Stops when the cost falls to convergenceCost or below, or after maxRound rounds.
	 * lastPartialDerivatives starts at zero, so the first update takes a plain gradient step;
	 * after each round the new derivatives are copied into it for the next sign comparison.
	 */
	public void calibrate(final Time from, final Time to, double convergenceCost) {
		if(!initialize(from, to)) {
			System.out.println("Failed in initializing calibrator");
			return;
		}
		
		MultipleSimulationManager simulator = getMultipleSimulationManager(distrubanceDefinitions);
		simulator.start(from, to);
		Date currentRealTime = new Date();
		double cost = evaluator.log(currentRealTime, simulator.getLoggers(), distrubanceDefinitions);
		int round = 1;
		double[] lastPartialDerivatives = new double[this.parameters.size()];
		while(cost > convergenceCost && round <= maxRound) {
			calculatePartialDerivatives(cost);
			adjustParametersWithRPROP(lastPartialDerivatives);
			
			distrubanceDefinitions = generateDisturbanceDefinitions(parameters, distrubanceDefinitions);
			simulator = getMultipleSimulationManager(distrubanceDefinitions);
			simulator.start(from, to);
			currentRealTime = new Date();
			cost = evaluator.log(currentRealTime, simulator.getLoggers(), distrubanceDefinitions);
			round++;
			for(int i = 0; i < this.partialDerivatives.length; i++) {
				lastPartialDerivatives[i] = this.partialDerivatives[i];
			}
		}
	}
	
	/**
	 * Returns false, without creating the evaluator or parameter arrays, when the plain timetable
	 * run yields no delay logger. Every learning rate starts at 0.001, and the run's dispatching
	 * system is closed once its train simulators have been handed to the evaluator.
	 */
	private boolean initialize(Time from, Time to) {
		SingleSimulationManager timetableSimulator = SingleSimulationManager.getInstance(
				infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility);
		timetableSimulator.setTimePeriod(from, to);
		timetableSimulator.run();
		this.loggerWithoutDisturbance = timetableSimulator.getDelayLogger();
		if(loggerWithoutDisturbance == null) {
			return false;
		}
		this.evaluator = new CalibrationEvaluator(target, timetableSimulator.getTrainSimulators());

		this.from = from;
		this.to = to;
		parameters = generateParameters(distrubanceDefinitions);
		learningRates = new double[parameters.size()]; 
		partialDerivatives = new double[parameters.size()];
		for(int i = 0; i < learningRates.length; i++) {
			learningRates[i] = 0.001;
		}

		timetableSimulator.getDispatchingSystem().close();
		return true;
	}
	
	private MultipleSimulationManager getMultipleSimulationManager(List<DisturbanceDefinition> distrubanceDefinitions) {
		MultipleSimulationManager multipleSimulator = MultipleSimulationManager.getInstance(
				infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility, 
				distrubanceDefinitions, size);
				return multipleSimulator;
	}
	
	/**
	 * Estimates each derivative by finite difference: copies the parameters, shifts the i-th by
	 * delta, simulates, and divides the cost change by the applied shift. Example: a parameter of
	 * 0.98 would become 1.03, so it is shifted by -0.05 to 0.93 and the derivative is (cost -
	 * currentCost) / -0.05.
	 */
	private void calculatePartialDerivatives(double currentCost) {
		MultipleSimulationManager[] simulators = new MultipleSimulationManager[this.parameters.size()];
		int defIndex = -1;
		int nextDefParameter = 0;
		for(int i = 0; i < this.parameters.size(); i++) {
			// the definition whose distribution has the i-th parameter
			while(i >= nextDefParameter) {
				defIndex++;
				if(distrubanceDefinitions.get(defIndex).getDistributionDef() != null) {
					nextDefParameter += distrubanceDefinitions.get(defIndex).getDistributionDef().getParameters().size();
				}
			}
			List<Double> deltaParameters = new ArrayList<Double>();
			deltaParameters.addAll(this.parameters);
			// step backwards if the forward step would leave the range up to 1
			double appliedDelta = this.parameters.get(i).doubleValue() + this.delta > 1
					? -1.0 * delta
					: this.delta;
			deltaParameters.set(i, this.parameters.get(i).doubleValue() + appliedDelta);
			List<DisturbanceDefinition> deltaDefinitions = generateDisturbanceDefinitions(deltaParameters, distrubanceDefinitions);
			simulators[i] = getMultipleSimulationManager(deltaDefinitions);
			simulators[i].start(this.from, this.to);
			Double cost = evaluator.calculateCostsForOperationalSimulation(simulators[i].getLoggers(), false);
			partialDerivatives[i] = (cost - currentCost) / appliedDelta;
			StringBuffer sb = new StringBuffer();
			sb.append("" + i + "th-para: " +this.parameters.get(i) +" deltpara: "+ deltaParameters.get(i));
			sb.append(System.lineSeparator());
			sb.append("Value:"+ distrubanceDefinitions.get(defIndex));
			sb.append(System.lineSeparator());
			sb.append("Delta: " + deltaDefinitions.get(defIndex));
			sb.append(System.lineSeparator());
			sb.append("" + i + "th-partialDerivatives: " + partialDerivatives[i] + " cost: " + cost + "; currentcost: "+currentCost+"; delta:"+appliedDelta);
			sb.append(System.lineSeparator());
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Lists every distribution parameter in definition order, divided by maxDisturbanceInSecond,
	 * so a value equal to half that maximum becomes 0.5; definitions without a distribution
	 * contribute none.
	 */
	private List<Double> generateParameters(List<DisturbanceDefinition> distrubanceDefinitions) {
		List<Double> parameters = new ArrayList<Double>();
		for(DisturbanceDefinition def: distrubanceDefinitions) {
			if(def.getDistributionDef() != null) {
				for(int i = 0; i < def.getDistributionDef().getParameters().size(); i++) {
					double normalizedValue = def.getDistributionDef().getParameters().get(i).doubleValue() / DisturbanceDefinition.maxDisturbanceInSecond;
					parameters.add(normalizedValue);
				}
			}
		}
		
		return parameters;
	}
	
	/**
	 * Walks the current distrubanceDefinitions, multiplies each value by maxDisturbanceInSecond
	 * and creates a new definition with the same type, distribution type, group and start station;
	 * indexStart advances by each definition's parameter count to stay aligned with the flat list.
	 */
	private List<DisturbanceDefinition> generateDisturbanceDefinitions(List<Double> parameters, List<DisturbanceDefinition> refDefs) {
		List<DisturbanceDefinition> defs = new ArrayList<DisturbanceDefinition>();
		int indexStart = 0;
		for(DisturbanceDefinition def: distrubanceDefinitions) {
			if(def.getDistributionDef() != null) {
				List<Double> defParameters = new ArrayList<Double>();
				for(int i = 0; i < def.getDistributionDef().getParameters().size(); i++) {
					double deNormalizedValue = parameters.get(indexStart + i).doubleValue() * DisturbanceDefinition.maxDisturbanceInSecond;
					defParameters.add(deNormalizedValue);
				}
				DistributionDefinition distributionDef = DistributionDefinition.createDistributionDefinition(
						def.getDistributionDef().getDistributionType().getName(), defParameters);
				defs.add(DisturbanceDefinition.create(def.getType(), distributionDef, def.getTrainClassGroup(), def.getStartStation()));
				indexStart += def.getDistributionDef().getParameters().size();
			}else {
				defs.add(def);
			}
		}
		return defs;
	}
	
	/**
	 * When a derivative keeps its sign, the rate grows by 1.2 up to 1 and a gradient step is taken
	 * (rate 0.01 becomes 0.012). When the sign flips, the previous step is undone with the old
	 * rate and last derivative, but only if the result stays inside (0, 1), and the rate shrinks
	 * by 0.8 down to 0.001. When either derivative is zero, a gradient step is taken with the rate
	 * unchanged.
	 */
	private void adjustParametersWithRPROP(double[] lastDerivatives) {
		float increaseFactor = 1.2f;
		float decreaseFactor = 0.8f;
		float max = 1.0f;
		float min = 0.001f;
		for(int i = 0; i < partialDerivatives.length; i++) {
			if(partialDerivatives[i] * lastDerivatives[i] > 0) {
				learningRates[i] = Math.min(learningRates[i] * increaseFactor, max);
				double newPara = this.CorrectParameter(parameters.get(i).doubleValue() - learningRates[i] * partialDerivatives[i]);
				parameters.set(i, newPara);
			}else if(partialDerivatives[i] * lastDerivatives[i] < 0) {
				double newPara = parameters.get(i).doubleValue()+ learningRates[i]* lastDerivatives[i];
				if(newPara>0 && newPara<1) {
				parameters.set(i, newPara);
				}
				learningRates[i] = Math.max(learningRates[i] * decreaseFactor, min);
			}else if(partialDerivatives[i] * lastDerivatives[i] == 0) {
				double newPara = this.CorrectParameter(parameters.get(i).doubleValue() - learningRates[i] * partialDerivatives[i]);
				parameters.set(i, newPara);
			}
		}
	}
	
	/**
	 * Pulls out-of-range values just inside the unit range: below 0 becomes 0.01 and above 1
	 * becomes 0.99; values in [0, 1] are returned unchanged.
	 */
	private double CorrectParameter(double para) {
		double newPara = para;
		if(newPara < 0) {
			newPara = 0.01;
		}
		if(newPara > 1) {
			newPara = 0.99;
		}
		return newPara;
	}
	
	private IInfrastructureServiceUtility infraServiceUtility;
	private IRollingStockServiceUtility rollingStockServiceUtility;
	private ITimetableServiceUtility timetableServiceUtility;
	
	private List<DisturbanceDefinition> distrubanceDefinitions;
	private List<Double> parameters;
	private double[] learningRates;
	private double[] partialDerivatives;
	
	private DelayLogger loggerWithoutDisturbance;
	private DelayLogger[] target;
	private Time from;
	private Time to;
	private CalibrationEvaluator evaluator;
	
	/**
	 * delta is the finite-difference step in normalized parameter units; maxRound bounds the
	 * update rounds in calibrate.
	 */
	private double delta = 0.05;
	private int size = 50;
	private int maxRound = 1000;
}
