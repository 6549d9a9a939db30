/*
 * Checks that a distribution is created from its type name and parameter list and is sampled with
 * a seed. It also checks that an unknown name gives null.
 */
package cymenia.util.random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DistributionDefinitionTest {

	@Test
	public void samplesTheNamedDistribution() {
		DistributionDefinition dist = DistributionDefinition.createDistributionDefinition(
				DistributionType.ExponentialDistribution.getName(), List.of(100.0));
		assertEquals(DistributionType.ExponentialDistribution, dist.getDistributionType());
		// 20000 draws with seed 7; with parameter 100 their mean must lie within 3 of 100.
		double[] samples = dist.sample(20000, 7);
		assertEquals(100.0, Arrays.stream(samples).average().getAsDouble(), 3.0);
		// The same count and seed repeat exactly the same samples.
		assertArrayEquals(samples, dist.sample(20000, 7));
	}

	@Test
	public void unknownDistributionAnswersNull() {
		assertNull(DistributionDefinition.createDistributionDefinition("NoSuchDistribution", List.of(1.0)));
	}
}
