package cymenia.util.random;

import java.util.HashMap;
import java.util.Map;

/**
 * distributions
 */
public enum DistributionType {

	/**
	 * the beta distribution RealDistribution
	 */
	BetaDistribution("BetaDistribution"), //$NON-NLS-1$
	/**
	 * the Cauchy distribution RealDistribution
	 */
	CauchyDistribution("CauchyDistribution"), //$NON-NLS-1$
	/**
	 * chi-squared distribution RealDistribution
	 */
	ChiSquaredDistribution("ChiSquaredDistribution"), //$NON-NLS-1$
	/**
	 * constant real value RealDistribution
	 */
	ConstantRealDistribution("ConstantRealDistribution"), //$NON-NLS-1$
	/**
	 * exponential family RealDistribution
	 */
	ExponentialDistribution("ExponentialDistribution"), //$NON-NLS-1$
	/**
	 * F distribution RealDistribution
	 */
	FDistribution("FDistribution"), //$NON-NLS-1$
	/**
	 * gamma distribution RealDistribution
	 */
	GammaDistribution("GammaDistribution"), //$NON-NLS-1$
	/**
	 * GumbelDistribution RealDistribution
	 */
	GumbelDistribution("GumbelDistribution"), //$NON-NLS-1$
	/**
	 * LaplaceDistribution RealDistribution
	 */
	LaplaceDistribution("LaplaceDistribution"), //$NON-NLS-1$
	/**
	 * LevyDistribution RealDistribution
	 */
	LevyDistribution("LevyDistribution"), //$NON-NLS-1$
	/**
	 * LogisticDistribution RealDistribution
	 */
	LogisticDistribution("LogisticDistribution"), //$NON-NLS-1$
	/**
	 * the log-normal distribution RealDistribution
	 */
	LogNormalDistribution("LogNormalDistribution"), //$NON-NLS-1$
	/**
	 * NakagamiDistribution RealDistribution
	 */
	NakagamiDistribution("NakagamiDistribution"), //$NON-NLS-1$
	/**
	 * the normal distribution RealDistribution
	 */
	NormalDistribution("NormalDistribution"), //$NON-NLS-1$
	/**
	 * ParetoDistribution RealDistribution
	 */
	ParetoDistribution("ParetoDistribution"), //$NON-NLS-1$
	/**
	 * the Student's t-distribution RealDistribution
	 */
	TDistribution("TDistribution"), //$NON-NLS-1$
	/**
	 * the triangular real distribution
	 */
	TriangularDistribution("TriangularDistribution"), //$NON-NLS-1$
	/**
	 * the uniform real distribution
	 */
	UniformRealDistribution("UniformRealDistribution"), //$NON-NLS-1$
	/**
	 * Weibull distribution RealDistribution
	 */
	WeibullDistribution("WeibullDistribution"); //$NON-NLS-1$

	private static final Map<String, DistributionType> nameMap = new HashMap<>();
	static {
		for (DistributionType e : values()) {
			nameMap.put(e.distributionName, e);
		}
	}

	private String distributionName;

	private DistributionType(String distName) {
		distributionName = distName;
	}

	public String getName() {
		return distributionName;
	}

	public static DistributionType valueOfLabel(String distributionName) {
		return nameMap.get(distributionName);
	}
}
