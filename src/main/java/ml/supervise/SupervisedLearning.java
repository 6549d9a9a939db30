/*
 * Fits a parameter vector to training data. learn computes the cost, estimates each partial
 * derivative by a forward finite difference, then applies an RPROP-style update that adjusts each
 * parameter and its own learning rate from the sign of the current versus the previous derivative.
 * parameters, cost and partialDerivatives are shared fields, and the caller's parameters array is
 * updated in place.
 */
package ml.supervise;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SupervisedLearning {
	class PartialDerivativeCalculator implements Callable<Double> {
		private int index;

		PartialDerivativeCalculator(int index) {
			this.index = index;
		}

		@Override
		public Double call() throws Exception {
			// Copy so that only the nudged parameter differs, since cost already holds the value
			// at the unchanged parameters.
			double[] tempParameters = Arrays.copyOf(parameters, parameters.length);
			tempParameters[index] += getDelta(index);
			partialDerivatives[index] = (calcualteCost(tempParameters) - cost) / getDelta(index);
			return partialDerivatives[index];
		}
	}

	public SupervisedLearning(List<TrainingData> data, int xDim, int yDim, double[] parameters) {
		this.yDimension = yDim;
		this.trainingData = data;
		this.parameters = parameters;
		partialDerivatives = new double[parameters.length];
		learningRates = new double[parameters.length];
		for (int i = 0; i < learningRates.length; i++) {
			learningRates[i] = 0.001;
		}
	}

	public void learn(double convergenceCost) {
		int round = 1;
		// Must run before any derivative, because each one subtracts this cost. With empty data it
		// is NaN, which fails the loop test so no round runs.
		cost = calcualteCost(parameters);
		System.out.println("cost = " + cost);

		double[] lastPartialDerivatives = new double[parameters.length];
		while (cost > convergenceCost && round <= maxRound) {
			{
				for (int i = 0; i < parameters.length; i++) {
					PartialDerivativeCalculator calculator = new PartialDerivativeCalculator(i);
					try {
						double derivative = calculator.call();
						System.out.print("derivative = " + derivative);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// rprop algorithm
			adjustParameterWithRPROP(lastPartialDerivatives);
			double lastCost = cost;
			cost = calcualteCost(parameters);
			// An unchanged cost means the step had no effect, so later rounds would only repeat
			// it.
			if (lastCost == cost)
				break;
			// Saved only after the update, so the next round compares signs against this round's
			// derivatives.
			for (int i = 0; i < partialDerivatives.length; i++) {
				lastPartialDerivatives[i] = partialDerivatives[i];
			}
			round++;
			System.out.println("cost = " + cost);
			System.out.println("parameter = " + parameters[0]);
		}
		System.out.println(round);
		for (int i = 0; i < parameters.length; i++) {
			System.out.println(parameters[i]);
		}
	}

	// fixed step used for the finite-difference partial derivative
	public double getDelta(int index) {
		double delta = 0.0000001;
		return delta;
	}

	public final double[] getLearningRates() {
		return this.learningRates;
	}

	public final void setLearningRate(double[] learningRates) {
		this.learningRates = learningRates;
	}

	public final void setMaxRound(int maxRound) {
		this.maxRound = maxRound;
	}

	// use rprop algorithm for weight adjustment
	private void adjustParameterWithRPROP(double[] lastDerivatives) {
		// set some constant parameters first
		float increaseFactor = 1.2f;
		float decreaseFactor = 0.8f;
		double maxLR = 10;
		double minLR = 0.000001;

		for (int i = 0; i < partialDerivatives.length; i++) {
			double newPara;
			// In the first round lastDerivatives are all zero, so the product is 0 and the else
			// branch steps by the unscaled rate 0.001.
			if (partialDerivatives[i] * lastDerivatives[i] < 0) { // sign change
																	// violated
				newPara = parameters[i] + learningRates[i] * lastDerivatives[i];
				if (newPara >= 0)
					parameters[i] = newPara;
				else {
					parameters[i] = parameters[i] * 0.5;
				}
				learningRates[i] = learningRates[i] * decreaseFactor;
				if (learningRates[i] < minLR)
					learningRates[i] = minLR;
			} else {
				if (partialDerivatives[i] * lastDerivatives[i] > 0) {
					// A matching sign grows the rate by 1.2, for example from 0.001 to 0.0012,
					// capped at 10.
					learningRates[i] = learningRates[i] * increaseFactor;
					if (learningRates[i] > maxLR)
						learningRates[i] = maxLR;
				}
				newPara = parameters[i] - learningRates[i] * partialDerivatives[i];
				// A step that would make the parameter negative halves it instead, so a
				// non-negative parameter stays non-negative.
				if (newPara >= 0)
					parameters[i] = newPara;
				else {
					parameters[i] = parameters[i] * 0.5;
				}
			}
		}
	}

	private double[] function(double x, double[] parameters) {
		double [] y = new double[this.yDimension];
		double A = 0.8246;
		// Only x[0] and parameters[0] are used, and y[0] is linear in parameters[0]. The
		// denominator is 2x² plus a positive constant, so it never reaches zero.
		y[0] = parameters[0]*A*A/(x*x+0.00042436000000000004+(x*x+0.191844));
		return y;
	}

	private double calcualteCost(double[] parameters) {
		double error = 0;
		for (TrainingData entry : trainingData) {
			double[] currentY = function(entry.getX()[0], parameters);
			for (int i = 0; i < yDimension; i++) {
				error += Math.pow(currentY[i] - entry.getY()[i], 2);
			}
		}
		// Half the mean squared error over all entries and output dimensions.
		return 0.5 * error / trainingData.size();
	}

	// output dimension
	private int yDimension;
	private List<TrainingData> trainingData;
	/* current cost value with current parameters */
	private double cost;
	private double[] parameters;
	// cached partial derivatives for parameters
	private double[] partialDerivatives;
	// learning rates for each parameter
	private double[] learningRates;
	// max learning rounds
	private int maxRound = 100000;
}
