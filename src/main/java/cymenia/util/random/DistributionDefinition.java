/*
 * Wraps a commons-math3 real distribution chosen by class name and built from a list of double
 * parameters. The static factory resolves the class by reflection, calls the constructor whose
 * parameters are all double, and keeps the instance together with its parameter list and a
 * DistributionType looked up from the class's simple name. Sampling then goes to that instance,
 * either after reseeding or from the generator's current state.
 */
package cymenia.util.random;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.AbstractRealDistribution;

/**
 * distributions
 * uses the commons-math3 distribution packages
 * 
 */
public class DistributionDefinition {

	private DistributionType distributionType;
	private List<Double> parameters;

	private AbstractRealDistribution distribution;

	/**
	 * Returns null instead of throwing when the class, the matching constructor or its invocation
	 * fails.
	 */
	public static DistributionDefinition createDistributionDefinition(String distName,
			List<Double> parameters) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("org.apache.commons.math3.distribution"); //$NON-NLS-1$
			sb.append("."); //$NON-NLS-1$
			sb.append(distName);
			// The name must be a simple class name from the commons-math3 distribution package,
			// for example "ExponentialDistribution".
			Class<?> cls = Class.forName(sb.toString());
			Class[] paraTypes = new Class[parameters.size()];
			Object[] paras = new Object[parameters.size()];
			// Each parameter becomes a primitive double slot, so only a constructor taking exactly
			// that many doubles, in that order, is found. Autounboxing happens in newInstance.
			for (int i = 0; i < paraTypes.length; i++) {
				paraTypes[i] = double.class;
				paras[i] = parameters.get(i);
			}
			Constructor<?> ctor = cls.getDeclaredConstructor(paraTypes);
			// The cast fails with an exception, which is caught below, if the class does not
			// extend AbstractRealDistribution.
			AbstractRealDistribution distribution = (AbstractRealDistribution) ctor.newInstance(paras);
			return new DistributionDefinition(distribution, parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private DistributionDefinition(AbstractRealDistribution distribution, List<Double> parameters) {
		this.distribution = distribution;
		// The type is looked up from the runtime class's simple name. Any exception thrown here
		// surfaces inside the factory's try block.
		this.distributionType = DistributionType.valueOf(distribution.getClass().getSimpleName());
		this.parameters = parameters;
	}

	public DistributionType getDistributionType() {
		return distributionType;
	}

	public AbstractRealDistribution getDistribution() {
		return distribution;
	}

	public final List<Double> getParameters() {
		return parameters;
	}

	/**
	 * Generate random values sampled from this distribution
	 * 
	 * @param sampleSize
	 *            the number of samples to be generated
	 * @param randomSeed
	 *            the random number generator seed
	 * @return the sampled values
	 */
	public double[] sample(int sampleSize, int randomSeed) {
		// Reseeding before each draw makes calls with the same seed and size return the same
		// values.
		distribution.reseedRandomGenerator(randomSeed);
		return distribution.sample(sampleSize);
	}

	/**
	 * @see #sample(int, int)
	 */
	public double[] sample(int sampleSize) {
		// Continues from the generator's current state, so repeated calls give different values.
		return distribution.sample(sampleSize);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DistributionDefinition [type=" + getDistributionType().getName() + ", parameters= "); //$NON-NLS-1$ //$NON-NLS-2$
		// Parameters are separated by spaces, leaving a trailing space before the closing bracket.
		for (Double parameter : parameters) {
			sb.append(parameter);
			sb.append(" "); //$NON-NLS-1$
		}
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}

	public static void main(String[] args) {
		// Commons-math3's ExponentialDistribution takes its mean as its single double argument, so
		// this builds an exponential with mean 100.
		Double[] paras = new Double[] { 100.0 };
		DistributionDefinition dist = DistributionDefinition
				.createDistributionDefinition(DistributionType.ExponentialDistribution.getName(),
						Arrays.asList(paras));
		System.out.println(Arrays.toString(dist.sample(10)));
	}

}
