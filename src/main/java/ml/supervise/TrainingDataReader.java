/*
 * Builds training samples from a semicolon-separated file parsed with German number format, so a
 * comma is the decimal separator. On each line it reads, the first field is the shared x and
 * fields one to ten each give one y. That yields up to ten one-dimensional samples per line.
 */
package ml.supervise;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrainingDataReader {
	
	public static List<TrainingData> readTrainingData (Path path) throws FileNotFoundException, IOException{
		List<TrainingData> trainingData = new ArrayList<>();
		int interval = 1;
		String line = null;
		NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
		try(InputStream input = new FileInputStream(path.toFile());
				BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
			int count = interval;
			while ((line = reader.readLine()) != null) {
				if (count >= interval) {
					count = 1;
					// The -1 limit keeps trailing empty fields. A line needs at least eleven
					// fields, or an uncaught ArrayIndexOutOfBoundsException leaves the method.
					String[] infoArray = line.split(";", -1);
					for (int i = 1; i <= 10; i++) {
						TrainingData dataEntry = new TrainingData(1, 1);
						// An unparsable field, such as a header or an empty cell, is printed and
						// only that one sample is skipped.
						try {
							dataEntry.setData(nf.parse(infoArray[0]).doubleValue(), new double[]{nf.parse(infoArray[i]).doubleValue()});
							trainingData.add(dataEntry);
						}catch (NumberFormatException numberError) {
							numberError.printStackTrace();
						}catch (ParseException parseError) {
							parseError.printStackTrace();
						}
					}
				} else {
					count++;
				}
			}
		}
		return trainingData;
	}
}
