/*
 * Fits the distribution parameters of stochastic disturbance definitions so that simulated delays
 * approach a target set of delay logs. initialize runs one undisturbed timetable simulation to
 * obtain the trains for a CalibrationEvaluator. It also flattens all distribution parameters into
 * one list, each divided by maxDisturbanceInSecond. calibrate then repeats four steps: it
 * estimates the cost gradient by finite differences, updates the parameters with an RPROP-style
 * rule, rebuilds the definitions and reruns the multiple simulation for a new cost. The flat list
 * and the definition list must stay aligned, since both generate methods walk the definitions in
 * the same order.
 */
package cymenia.simulation.calibration.stochastic;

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
	private Calibrator(IInfrastructureServiceUtility ifServiceUtility, IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility, List<DisturbanceDefinition> distrubanceDefinitions, DelayLogger[] target){
		this.infraServiceUtility = ifServiceUtility;
		this.rollingStockServiceUtility = rsServiceUtility;
		this.timetableServiceUtility = ttServiceUtility;
		this.distrubanceDefinitions = distrubanceDefinitions;
		this.target = target;
	}
	
	/**
	 * Creates a new instance on every call.
	 */
	public static Calibrator getInstance(IInfrastructureServiceUtility ifServiceUtility, IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility, List<DisturbanceDefinition> distrubanceDefinitions, DelayLogger[] target){
		Calibrator calibrator = new Calibrator(ifServiceUtility, rsServiceUtility,
				ttServiceUtility, distrubanceDefinitions, target);
		return calibrator;
	}
	
	/**
	 * Stops once the cost is at most convergenceCost or after maxRound update rounds.
	 * lastPartialDerivatives starts as zeros, so the first update takes the zero-product branch of
	 * adjustParametersWithRPROP, a plain gradient step. The copy at the end of each round makes
	 * the next round compare signs against this round's gradient.
	 */
	public void calibrate(Time from, Time to, double convergenceCost){
		if(!initialize(from, to)){
			System.out.println("Failed in initializing calibrator");
			return;
		}
		MultipleSimulationManager simulator = getMultipleSimulationManager(this.distrubanceDefinitions);
		simulator.start(from, to);
		Date currentRealTime = new Date();
		double cost = evaluator.log(currentRealTime, simulator.getLoggers(), distrubanceDefinitions);
		double[] lastPartialDerivatives = new double[parameters.size()];
		for(int round = 1; cost > convergenceCost && round <= maxRound; round++){
			calculatePartialDerivatives(cost);
			adjustParametersWithRPROP(lastPartialDerivatives);
			distrubanceDefinitions = generateDisturbanceDefinitions(parameters, this.distrubanceDefinitions);
			simulator = getMultipleSimulationManager(this.distrubanceDefinitions);
			simulator.start(from, to);
			currentRealTime = new Date();
			cost = evaluator.log(currentRealTime, simulator.getLoggers(), this.distrubanceDefinitions);
			for(int i = 0; i < partialDerivatives.length; i++){
				lastPartialDerivatives[i] = partialDerivatives[i];
			}
		}
	}
	
	/**
	 * Returns false when the undisturbed run yields no delay logger, before any evaluator or
	 * parameter state is set. All learning rates start at 0.001, the same value as the lower bound
	 * used in adjustParametersWithRPROP.
	 */
	private boolean initialize(Time from, Time to){
		SingleSimulationManager timetableSimulator = SingleSimulationManager.getInstance(infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility);
		timetableSimulator.setTimePeriod(from, to);
		timetableSimulator.run();
		loggerWithoutDisturbance = timetableSimulator.getDelayLogger();
		if(loggerWithoutDisturbance == null) return false;
		this.evaluator = new CalibrationEvaluator(target, timetableSimulator.getTrainSimulators());
		this.from = from;
		this.to = to;
		this.parameters = generateParameters(this.distrubanceDefinitions);
		this.learningRates = new double[this.parameters.size()];
		this.partialDerivatives = new double[this.parameters.size()];
		for(int i = 0; i < learningRates.length; i++){
			this.learningRates[i] = 0.001;
		}
		timetableSimulator.getDispatchingSystem().close();
		return true;
	}
	
	/**
	 * Each call builds a fresh manager for the given definitions, passing size as its last
	 * argument.
	 */
	private MultipleSimulationManager getMultipleSimulationManager(List<DisturbanceDefinition> distrubanceDefinitions){
		MultipleSimulationManager multipleSimulator = MultipleSimulationManager.getInstance(infraServiceUtility, rollingStockServiceUtility,
				timetableServiceUtility, distrubanceDefinitions, size);
		return multipleSimulator;
	}
	
	// Estimates each partial derivative by a finite difference over one simulation run per parameter
	private void calculatePartialDerivatives(double currentCost){
		MultipleSimulationManager[] simulators = new MultipleSimulationManager[parameters.size()];
		int defIndex = -1, nextDefParameter = 0;
		for(int i = 0; i < parameters.size(); i++){
			// the definition whose distribution has the i-th parameter
			while(i >= nextDefParameter){
				defIndex++;
				if(this.distrubanceDefinitions.get(defIndex).getDistributionDef() != null)
					nextDefParameter += this.distrubanceDefinitions.get(defIndex).getDistributionDef().getParameters().size();
			}
			List<Double> deltaParameters = new ArrayList<Double>();
			deltaParameters.addAll(this.parameters);
			// Uses a forward step by delta unless that would pass 1, and a backward step
			// otherwise; for example, 0.98 is probed at 0.93 and the cost change is divided by
			// -0.05.
			double appliedDelta = this.parameters.get(i) + delta > 1 ? - 1 * delta : this.delta;
			deltaParameters.set(i, this.parameters.get(i) + appliedDelta);
			List<DisturbanceDefinition> deltaDefinitions = generateDisturbanceDefinitions(deltaParameters, this.distrubanceDefinitions);
			simulators[i] = getMultipleSimulationManager(deltaDefinitions);
			simulators[i].start(from, to);
			Double cost = this.evaluator.calculateCostsForOperationalSimulation(simulators[i].getLoggers(), false);
			this.partialDerivatives[i] = (cost - currentCost) / appliedDelta;
			StringBuffer sb = new StringBuffer();
			sb.append(i + "th-para: " + this.parameters.get(i) + " deltpara: " + deltaParameters.get(i));
			sb.append(System.lineSeparator());
			sb.append("Value:" + this.distrubanceDefinitions.get(defIndex));
			sb.append(System.lineSeparator());
			sb.append("Delta: " + deltaDefinitions.get(defIndex));
			sb.append(System.lineSeparator());
			sb.append(i + "th-partialDerivatives: " + this.partialDerivatives[i] + " cost: " + cost + "; currentcost: " + currentCost + "; delta:" + appliedDelta);
			sb.append(System.lineSeparator());
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Values come in definition order, then in parameter order within each distribution.
	 */
	private List<Double> generateParameters(List<DisturbanceDefinition> distrubanceDefinitions){
		List<Double> parameters = new ArrayList<>();
		for(DisturbanceDefinition def: distrubanceDefinitions){
			if(def.getDistributionDef() == null) continue;
			for(int i = 0; i < def.getDistributionDef().getParameters().size(); i++){
				double normalizedValue = def.getDistributionDef().getParameters().get(i) / DisturbanceDefinition.maxDisturbanceInSecond;
				parameters.add(normalizedValue);
			}
		}
		return parameters;
	}
	
	/**
	 * Walks this.distrubanceDefinitions in the same order as generateParameters, with indexStart
	 * marking where each definition's slice of parameters begins. Each value is multiplied back by
	 * maxDisturbanceInSecond to build a new definition with the same type, distribution type,
	 * group and start station. Definitions without a distribution are reused unchanged.
	 */
	private List<DisturbanceDefinition> generateDisturbanceDefinitions(List<Double> parameters, List<DisturbanceDefinition> refDefs){
		List<DisturbanceDefinition> defs = new ArrayList<>();
		int indexStart = 0;
		for(DisturbanceDefinition def: this.distrubanceDefinitions){
			if(def.getDistributionDef() == null){
				defs.add(def);
				continue;
			}
			List<Double> defParameters = new ArrayList<>();
			for(int i = 0; i < def.getDistributionDef().getParameters().size(); i++){
				double deNormalizedValue = parameters.get(indexStart + i) * DisturbanceDefinition.maxDisturbanceInSecond;
				defParameters.add(deNormalizedValue);
			}
			DistributionDefinition distributionDef = DistributionDefinition.createDistributionDefinition(def.getDistributionDef().getDistributionType().getName(), defParameters);
			DisturbanceDefinition stochasticDisturbanceDefinition = DisturbanceDefinition.create(def.getType(), distributionDef, def.getTrainClassGroup(), def.getStartStation());
			defs.add(stochasticDisturbanceDefinition);
			indexStart += def.getDistributionDef().getParameters().size();
		}
		return defs;
	}
	
	/**
	 * When the gradient keeps its sign, the rate grows by 1.2 up to 1 and the parameter steps
	 * against the gradient, clamped by CorrectParameter. When the sign flips, the parameter moves
	 * back along the previous gradient, but only if the result stays strictly between 0 and 1; the
	 * rate then shrinks by 0.8 down to 0.001. When either gradient is zero, it takes a plain step
	 * at the current rate. A NaN product matches no branch, so the parameter and rate stay
	 * unchanged.
	 */
	private void adjustParametersWithRPROP(double[] lastDerivatives){
		float increaseFactor = 1.2f;
		float decreaseFactor = 0.8f;
		float max = 1.0f;
		float min = 0.001f;
		
		for(int i = 0; i < this.partialDerivatives.length; i++){
			if(partialDerivatives[i] * lastDerivatives[i] > 0){
				learningRates[i] = Math.min(learningRates[i] * increaseFactor, max);
				double newPara = CorrectParameter(parameters.get(i) - learningRates[i] * partialDerivatives[i]);
				parameters.set(i, newPara);
			} else if(partialDerivatives[i] * lastDerivatives[i] < 0){
				double newPara = parameters.get(i) + learningRates[i] * lastDerivatives[i];
				if(newPara > 0 && newPara < 1){
					parameters.set(i, newPara);
				}
				learningRates[i] = Math.max(learningRates[i] * decreaseFactor, min);
			} else if(partialDerivatives[i] * lastDerivatives[i] == 0){
				double newPara = CorrectParameter(parameters.get(i) - learningRates[i] * partialDerivatives[i]);
				parameters.set(i, newPara);
			}
		}
	}
	
	/**
	 * Out-of-range values are pulled just inside rather than onto the bounds: -0.2 becomes 0.01
	 * and 1.3 becomes 0.99, while exactly 0 or 1 pass unchanged.
	 */
	private double CorrectParameter(double para){
		double newPara = para;
		if(newPara < 0)
			newPara = 0.01;
		if(newPara > 1)
			newPara = 0.99;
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
	
	/**
	 * Probe step in normalized units, equal to delta × maxDisturbanceInSecond seconds.
	 */
	private double delta = 0.05;
	private int size = 50;
	private int maxRound = 1000;
	
	private CalibrationEvaluator evaluator;
}
