/*
 * Reads samples from the path given as the first argument, or from a default path, and fits one
 * parameter starting at 120. It stops after at most a million rounds or once cost reaches 1e-7.
 */
package ml.supervise;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class PSDLearning {
	public static void main(String[] args) {
		try {
			Path path = Paths.get(args.length > 0 ? args[0] : "C:/temp/v0_f5.csv");
			List<TrainingData> trainingData = TrainingDataReader.readTrainingData(path);
			SupervisedLearning SL = new SupervisedLearning(trainingData, 1, 1, new double[]{120d});
			SL.setMaxRound(1000000);
			SL.learn(0.00000010);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
