/*
 * Reads a rolling-stock directory made of line-based text files. Locomotives come from the "lok"
 * subfolder and trains from "zug". Each file's id is its name up to the first dot. read() must run
 * before either getter, and locomotives must be read first, because train lines refer to them by
 * id. Lines are matched by their leading label, and values are taken either by fixed label length
 * or by whitespace-separated token position.
 */
package cymenia.parser.railsys7.rollingstock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.units.Acceleration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public class RollingStockReader {

	private Path rollingStockPath;

	public static RollingStockReader getInstance(Path rollingStockPath) {
		return new RollingStockReader(rollingStockPath);
	}

	private RollingStockReader(Path rollingStockPath) {
		super();
		this.rollingStockPath = rollingStockPath;
	}

	public void read() {
		readLocomotives();
		readTrainDefinitions();
	}

	private void readLocomotives() {
		File locomotivePath = rollingStockPath.resolve("lok").toFile();
		// listFiles gives null when the folder is missing or not a directory, and the next line
		// then throws a NullPointerException.
		File[] files = locomotivePath.listFiles();
		// parse locomotives
		int fileCount = files.length;
		for (int i = 0; i < fileCount; i++) {
			File fileEntry = files[i];
			try (InputStream in = new FileInputStream(fileEntry);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {

				// A file name with no dot makes indexOf return -1, and substring then throws. That
				// exception is not an IOException, so it is not caught below.
				String id = fileEntry.getName().substring(0, fileEntry.getName().indexOf("."));
				String line = null;
				Length length = null;
				Velocity vMax = null;
				List<ATPSystem> atps = new ArrayList<>();
				Mass mass = null;
				ResistanceCoefficient coefficient = null;
				List<TractiveEffect> tractiveEfforts = new ArrayList<>();
				while ((line = reader.readLine()) != null) {
					// A line that starts with whitespace yields an empty first token, which shifts
					// the positions that the LW and ST lines read.
					String[] infoArray = line.split("\\s+");
					if (line.startsWith("Loklaenge [m]")) {
						// 13 is the length of the label "Loklaenge [m]", so only the number after
						// it is parsed.
						length = Length.fromMeter(Double.parseDouble(line.substring(13).trim()));
					}

					if (line.startsWith("Vmax [km/h]")) {
						// 11 is the length of "Vmax [km/h]".
						vMax = Velocity.fromKilometerPerHour(Double.parseDouble(line.substring(11).trim()));
					}
					// A system is only recorded when the last token of the line is exactly "ja".
					if (line.startsWith("? Ausrüstung mit linienförmiger Zugbeeinflussung:")
							&& infoArray[infoArray.length - 1].equals("ja")) {
						atps.add(ATPSystem.LZB);
					}
					if (line.startsWith("? Ausrüstung mit punktförmiger Zugbeeinflussung:")
							&& infoArray[infoArray.length - 1].equals("ja")) {
						atps.add(ATPSystem.PZB);
					}

					if (line.startsWith("Lokmasse [t]")) {
						// 12 is the length of "Lokmasse [t]"; the value is read in tonnes.
						mass = Mass.fromTon(Double.parseDouble(line.substring(12).trim()));
					}

					if (line.startsWith("LW")) {
						// Tokens 2 to 4 become the three coefficients, in that order.
						coefficient = new ResistanceCoefficient(Double.parseDouble(infoArray[2]),
								Double.parseDouble(infoArray[3]), Double.parseDouble(infoArray[4]));
					}

					if (line.startsWith("ST")) {
						// Each ST line gives two speed/force points: token 2 with 3, and token 4
						// with 5. Speeds are in km/h and forces in kN, passed as both speeds
						// followed by both forces.
						tractiveEfforts
								.add(new TractiveEffect(Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[2])),
										Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[4])),
										Force.fromKilonewton(Double.parseDouble(infoArray[3])),
										Force.fromKilonewton(Double.parseDouble(infoArray[5]))));
					}

				}

				// A file missing any of length, Vmax or mass is dropped without a message. Any Tfz
				// line naming it is then skipped.
				if (length != null && vMax != null && mass != null) {
					LocomotiveInfo info = new LocomotiveInfo(id, length, vMax, atps, mass);
					info.setResistanceCoefficient(coefficient);
					info.setTractiveEfforts(tractiveEfforts);
					this.locomotiveMap.put(id, info);
				}

			} catch (IOException x) {
				// Only I/O errors are reported, and that file is skipped. A malformed number
				// throws out of read().
				System.err.println(x);
			}
		}

	}

	private void readTrainDefinitions() {
		File trainDefPath = rollingStockPath.resolve("zug").toFile();
		File[] files = trainDefPath.listFiles();
		// parse trains

		int fileCount = files.length;
		for (int i = 0; i < fileCount; i++) {
			File fileEntry = files[i];
			try (InputStream in = new FileInputStream(fileEntry);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {

				TrainDefinitionInfo trainDefInfo = new TrainDefinitionInfo(
						fileEntry.getName().substring(0, fileEntry.getName().indexOf(".")));
				String line = null;
				Velocity vMax = null;
				Acceleration acceleration = null;
				Acceleration braking = null;
				while ((line = reader.readLine()) != null) {
					String[] infoArray = line.split("\\s+");

					if (infoArray != null && infoArray[0].equals("Vmax")) {
						// The latest Vmax is kept and applied to the wagons that follow it, so a
						// Wg line before any Vmax gets a null speed.
						vMax = Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[2]));
					}
					if (infoArray != null && infoArray[0].equals("Bremsen")) {
						// The value is negated, so braking is stored as a negative acceleration:
						// 0.5 becomes -0.5.
						braking = Acceleration.fromMeterPerSquareSecond(-1 * Double.parseDouble(infoArray[2]));
						trainDefInfo.setBraking(braking);
					}
					if (infoArray != null && infoArray[0].equals("Klasse")) {
						trainDefInfo.setTrainClass(infoArray[1]);
					}
					if (infoArray != null && infoArray[0].equals("Bezeichnung")) {
						StringBuffer descriptionBF = new StringBuffer();
						// Rejoins the tokens after the label with single spaces, so runs of
						// whitespace in the description collapse.
						for (int j = 1; j < infoArray.length; j++) {
							descriptionBF.append(infoArray[j]);
							descriptionBF.append(" ");
						}
						trainDefInfo.setDescription(descriptionBF.toString().trim());
					}
					if (infoArray != null && infoArray[0].equals("MaximaleBeschleunigung")) {
						acceleration = Acceleration.fromMeterPerSquareSecond(Double.parseDouble(infoArray[1]));
						trainDefInfo.setAcceleration(acceleration);
					}
					if (infoArray != null && infoArray[0].equals("Tfz")) {
						LocomotiveInfo locomotiveInfo = this.locomotiveMap.get(infoArray[1]);
						if (locomotiveInfo != null) {
							trainDefInfo.addRollingStock(locomotiveInfo);
						}
					}
					if (infoArray != null && infoArray[0].equals("Wg")) {
						Length length = Length.fromMeter(Double.parseDouble(infoArray[2]));
						Mass mass = Mass.fromTon(Double.parseDouble(infoArray[3]));
						// Exact equality with a 0.01 m length skips the entry, so the behaviour
						// depends on Length.equals.
						if (!length.equals(Length.fromMeter(0.01))) { // falls kein Waggon angegeben
							trainDefInfo.addRollingStock(new VehicleInfo(length, vMax, mass));
						}
					}
					if (infoArray != null && infoArray[0].equals("LZB")) {
						// Any value other than "F" turns ETCS2 on.
						boolean isETCS2 = !infoArray[1].equals("F");
						trainDefInfo.setETCS2(isETCS2);
					}
					if (infoArray != null && infoArray[0].equals("MovingBlock")) {
						// Any value other than "aus" turns ETCS3 on.
						boolean isETCS3 = !infoArray[1].equals("aus");
						trainDefInfo.setETCS3(isETCS3);
					}

				}
				// Train files whose names share the part before the first dot overwrite one
				// another, and the last one read is kept.
				this.trainDefMap.put(trainDefInfo.getId(), trainDefInfo);
			} catch (IOException x) {
				System.err.println(x);
			}
		}
	}

	/**
	 * @return the locomotives
	 */
	public Collection<LocomotiveInfo> getLocomotives() {
		// A read-only view of the map's values, so a later read() shows through in it.
		return Collections.unmodifiableCollection(locomotiveMap.values());
	}

	/**
	 * @return the trainDefinitions
	 */
	public Collection<TrainDefinitionInfo> getTrainDefinitions() {
		return Collections.unmodifiableCollection(trainDefMap.values());
	}

	/**
	 * Both maps start empty and are only filled by read(); calling read() again puts entries over
	 * the earlier ones.
	 */
	private Map<String, LocomotiveInfo> locomotiveMap = new HashMap<>();
	private Map<String, TrainDefinitionInfo> trainDefMap = new HashMap<>();

}
