/*
 * Calibrates a train's resistance coefficients, maximum acceleration and maximum braking so that
 * simulated minimum running times between stations match recorded ones. The constructor reads the
 * recorded files into a map keyed by station pair. run then works on its own thread, and each
 * round does three things in order. It rebuilds the train definition from the parameter list and
 * scores it by mean squared error against the records. It estimates each partial derivative by a
 * forward difference, then updates the parameters with an RPROP-style sign rule. The parameter
 * list, learning rates, difference steps and derivatives are shared state that every round reads
 * and overwrites.
 */
package cymenia.simulation.calibration.deterministic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.UnitDefinitionReversePair;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.runingdynamics.MinRunningTimeRDC;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Acceleration;
import cymenia.units.Duration;

public class Calibrator extends Thread {

	// region Constructor Method

	public static Calibrator getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			List<Double> parameters, String path, TextArea textLog, int maxRound) {
		return new Calibrator(ifServiceUtility, rsServiceUtility, ttServiceUtility, parameters, path, textLog, maxRound);
	}

	private Calibrator(IInfrastructureServiceUtility ifServiceUtility, IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility, List<Double> parameters, String path, TextArea textLog,
			int maxRound) {
		// 中间服务实例
		this.rollingStockServiceUtility = rsServiceUtility;
		this.timetableServiceUtility = ttServiceUtility;

		// 真实的目标列车运行记录
		try {
			// Any failure while reading surfaces as IllegalArgumentException, including a path
			// that is not a directory, for which listFiles returns null.
			this.target = buildTarget(ifServiceUtility, ttServiceUtility, path);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the running time records in " + path, e);
		}

		// 待调整的参数
		this.parameters = parameters;
		// A parameter equal to Double.MAX_VALUE marks it as fixed: it is never perturbed, updated
		// or logged, and the train keeps its existing value for it.
		this.isCalibrate = new boolean[this.parameters.size()];
		this.learningRates = new double[this.parameters.size()];
		this.delta = new double[this.parameters.size()];
		this.lastParameters = new double[this.parameters.size()];
		for (int i = 0; i < this.learningRates.length; i++) {
			this.isCalibrate[i] = this.parameters.get(i) != Double.MAX_VALUE;
			this.learningRates[i] = 0.0000001;
			this.lastParameters[i] = this.parameters.get(i);
		}
		// Indexes 0 to 4 are written unconditionally, so the list must hold at least five
		// parameters, in the order used by getTrainDefinition: constant, linear and quadratic
		// resistance, maximum acceleration and braking magnitude. Each entry is that parameter's
		// forward-difference step.
		this.delta[0] = 1;
		this.delta[1] = 0.0001;
		this.delta[2] = 0.0001;
		this.delta[3] = 0.0001;
		this.delta[4] = 0.0001;
		this.partialDerivatives = new double[this.parameters.size()];

		this.textLog = textLog;
		this.maxRound = maxRound;
	}

	@Override
	public void run() {
		int round = 1;
		double[] lastPartialDerivatives = new double[parameters.size()];
		// The first cost is taken before the loop, so each round's log line shows the cost of the
		// parameters before that round's update.
		float cost = evaluate(getTrainDefinition(parameters), true);
		// The loop ends once the cost is 0.01 or below, or after maxRound rounds. A NaN cost also
		// ends it, because the comparison is then false.
		while (cost > convergenceCost && round <= maxRound) {
			outputResults(round, cost, textLog);
			// The previous derivatives are copied before calculatePartialDerivatives overwrites
			// them, because the update compares signs across rounds. In round one the copy is all
			// zeros.
			for (int i = 0; i < this.partialDerivatives.length; i++) {
				lastPartialDerivatives[i] = this.partialDerivatives[i];
			}
			calculatePartialDerivatives(cost);
			adjustParametersWithRPROP(lastPartialDerivatives);
			cost = evaluate(getTrainDefinition(parameters), true);
			round++;
		}
	}

	private void outputResults(int round, double cost, TextArea textLog) {
		StringBuffer sb = new StringBuffer(round + ". Cost: " + cost);
		sb.append(" Avg. Error(s): " + averageError);
		sb.append(" Parameters: ");
		for (int i = 0; i < this.parameters.size(); i++) {
			if (this.isCalibrate[i]) {
				sb.append(this.parameters.get(i) + "; ");
			}
		}
		sb.append(" PartialDerivative: ");
		for (int i = 0; i < this.parameters.size(); i++) {
			if (this.isCalibrate[i]) {
				sb.append(this.partialDerivatives[i] + "; ");
			}
		}
		sb.append(" Learning rate: ");
		for (int i = 0; i < this.parameters.size(); i++) {
			if (this.isCalibrate[i]) {
				sb.append(this.learningRates[i] + "; ");
			}
		}
		// The update goes through Platform.runLater because this method runs on the calibration
		// thread, not the JavaFX application thread.
		if (textLog != null)
			Platform.runLater(() -> textLog.appendText(sb.toString() + "\n"));
		else
			System.out.println(sb.toString());
	}

	// endregion

	// region Evaluate Function

	private TrainDefinition getTrainDefinition(List<Double> parameters) {
		// The definition found by code is modified in place and returned, so each evaluation
		// overwrites what the previous one wrote.
		TrainDefinition trainDef = this.rollingStockServiceUtility.getRollingStockService()
				.findTrainDefinitionByCode("line_1_train");
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : trainDef.getUnitDefinitions()) {
			if (pair.getDefinition() instanceof VehicleDefinition) {
				VehicleDefinition def = (VehicleDefinition) pair.getDefinition();
				if (def.hasTractive()) {
					// Each tractive vehicle receives the train-level value in proportion to its
					// share of the train mass. For example, a 40 t vehicle in a 200 t train gets
					// factor 0.2, so a constant term of 2000 N becomes 400 N.
					double factor = def.getTotalMass().getTon() / trainDef.getTotalMass().getTon();
					def.setResistanceCoefficient(new ResistanceCoefficient(
							isCalibrate[0] ? parameters.get(0) * factor
									: def.getResistanceCoefficient().getConstantFactor().getNewton(),
							isCalibrate[1] ? parameters.get(1) * factor : def.getResistanceCoefficient().getLinearFactor(),
							isCalibrate[2] ? parameters.get(2) * factor : def.getResistanceCoefficient().getQuadraticFactor()));
				}
			}
		}
		if (isCalibrate[3])
			trainDef.setMaxAcceleration(Acceleration.fromMeterPerSquareSecond(parameters.get(3)));
		if (isCalibrate[4])
			trainDef.setMaxBraking(Acceleration.fromMeterPerSquareSecond(-1 * parameters.get(4)));
		return trainDef;
	}

	/**
	 * Returns the mean squared difference in seconds over every pairing of a simulated time with a
	 * recorded time for the same station pair. For example, records of 100 s and 95 s against a
	 * simulated 98 s give errors of 2 and 3, a cost of (4 + 9) / 2 = 6.5 and an average error of
	 * 2.5. Only the first section of each trip is simulated.
	 */
	private float evaluate(TrainDefinition trainDef, boolean updateError) {
		int count = 0;
		float cost = 0;
		double errorMax = 0;
		double errorSum = 0;
		for (Trip trip : this.timetableServiceUtility.getTimetableService().findAllTrips()) {
			TripSection tripSection = trip.getTripSections().get(0);
			List<TripElement> elements = tripSection.getTripElements();
			// Entry i is read as the time from element i-1 to element i, so entry 0 is never used.
			Duration[] min_runing_times = MinRunningTimeRDC.calculationMinRunningTime(trainDef, tripSection);

			for (int i = 1; i < elements.size(); i++) {
				RunningTimeRecord recSim = new RunningTimeRecord(elements.get(i - 1).getStation(),
						elements.get(i).getStation(), min_runing_times[i]);

				List<RunningTimeRecord> records = this.target.get(recSim.getKey());
				// Station pairs without recorded times add nothing to the cost or the count.
				if (records != null) {
					double min = Double.MAX_VALUE;
					for (RunningTimeRecord recReal : records) {
						double error = Math.abs(
								recReal.getRunningTime().getTotalSeconds() - recSim.getRunningTime().getTotalSeconds());
						cost += Math.pow(error, 2);
						errorSum += error;
						count++;
						if (error > errorMax)
							errorMax = error;
						min = Double.min(min, recReal.getRunningTime().getTotalSeconds());
					}
				}
			}
		}
		// If no pair matched, count is 0 and both divisions give NaN.
		if (updateError) {
			this.averageError = errorSum / count;
		}
		return cost / count;
	}
	// endregion

	// region Partial Derivative Method

	/**
	 * 计算t时间点上的cost函数对各个参数的偏导数
	 */
	private void calculatePartialDerivatives(double currentCost) {
		// Each free parameter is moved by its own step while the others keep their current values,
		// and (perturbed cost - current cost) / step is stored. For example, costs of 10 and 10.5
		// with a step of 0.0001 give 5000. Every free parameter costs one full evaluation.
		for (int i = 0; i < this.parameters.size(); i++) {
			if (isCalibrate[i]) {
				List<Double> deltaParameters = new ArrayList<>();
				deltaParameters.addAll(parameters);
				deltaParameters.set(i, parameters.get(i) + this.delta[i]);
				float cost = evaluate(getTrainDefinition(deltaParameters), false);
				partialDerivatives[i] = (cost - currentCost) / this.delta[i];
			}
		}
	}

	/**
	 * If the derivative has the same sign as last round, the rate grows by 1.2 and the parameter
	 * steps against the gradient. If the sign is opposite, the previous value is restored and the
	 * rate shrinks by 0.8. A zero product, as in round one, steps with the current rate and grows
	 * the difference step by 1.2. A NaN product matches no branch.
	 */
	private void adjustParametersWithRPROP(double[] lastDerivatives) {
		float increaseFactor = (float) 1.2;
		float decreaseFactor = (float) 0.8;
		float max = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, so the rate floor stays above zero.
		float min = Float.MIN_VALUE;

		for (int i = 0; i < this.partialDerivatives.length; i++) {
			if (isCalibrate[i]) {
				if (partialDerivatives[i] * lastDerivatives[i] > 0.0) {
					this.learningRates[i] = Math.min(this.learningRates[i] * increaseFactor, max);
					double newPara = CorrectParameter(parameters.get(i) - this.learningRates[i] * partialDerivatives[i],
							i);
					// The value before the step is kept so that a later sign change can return to
					// it.
					this.lastParameters[i] = parameters.get(i);
					parameters.set(i, newPara);
				} else if (partialDerivatives[i] * lastDerivatives[i] < 0.0) {
					parameters.set(i, this.lastParameters[i]);
					this.learningRates[i] = Math.max(this.learningRates[i] * decreaseFactor, min);
				} else if (partialDerivatives[i] * lastDerivatives[i] == 0.0) {
					double newPara = CorrectParameter(parameters.get(i) - this.learningRates[i] * partialDerivatives[i],
							i);
					this.lastParameters[i] = parameters.get(i);
					parameters.set(i, newPara);
					this.delta[i] = this.delta[i] * increaseFactor;
				}
			}
		}
	}

	/**
	 * Negative values become 0.0001, a float literal widened to double and so only close to
	 * 0.0001. Zero passes unchanged, and the index is not used.
	 */
	private double CorrectParameter(double para, int index) {
		double newPara = para;
		if (newPara < 0)
			newPara = 0.0001f;
		return newPara;
	}
	// endregion

	// region Tools Method

	public HashMap<String, List<RunningTimeRecord>> buildTarget(IInfrastructureServiceUtility infraServiceUtility,
			ITimetableServiceUtility timeTableServiceUtility, String path) throws URISyntaxException, IOException {
		// 返回结果
		HashMap<String, List<RunningTimeRecord>> runningTimeRecords = new HashMap<>();
		// 站点名与Station对应关系
		HashMap<String, Station> stationMap = new HashMap<>();

		// Times are parsed first with a 12-hour pattern with an AM/PM marker and then with a
		// 24-hour one. Both patterns expect two spaces between the date and the time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd  hh:mm:ss a");
		SimpleDateFormat dateFormat24 = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
		// Only pairs that are consecutive in some timetable section are kept, so the target keys
		// can match those built in evaluate.
		HashSet<String> validPairs = buildValidPairs(timeTableServiceUtility);

		for (Station station : infraServiceUtility.getNetworkService().allStations()) {
			// A later station with the same description replaces an earlier one.
			stationMap.put(station.getDescription(), station);
		}
		// Trip identifiers are grouped within a single file only.
		File[] files = new File(path).listFiles();
		for (File file : files) {
			BufferedReader recordReader;
			try {
				// 读取到达与出发时间
				recordReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GB2312"));
				String strRow = "";
				HashMap<String, List<ArriveDepature>> tripRecords = new HashMap<>();
				while ((strRow = recordReader.readLine()) != null) {
					String[] infoArray = strRow.split("\\;"); // infoArray[1]:交路编号, infoArray[4]:上下行,
																// infoArray[5]:站点, infoArray[6]:到达时间,
																// infoArray[8]:出发时间
					if (infoArray[3].equals("加速")) {
						// Only rows whose fourth field equals the literal above are used. The
						// station field drops its last character before the lookup, and unknown
						// stations are skipped.
						Station station = stationMap.get(infoArray[5].substring(0, infoArray[5].length() - 1));
						if (station != null) {
							String tripId = infoArray[1];// 交路编号
							// Stations excluded for this row's direction are dropped, so their
							// neighbours become consecutive in the trip list.
							if (isInclude(station, infoArray[4].equals("上行"))) {
								try {
									Date arrive = dateFormat.parse(infoArray[6]);
									Date departure = dateFormat.parse(infoArray[8]);
									if (!tripRecords.containsKey(tripId)) {
										tripRecords.put(tripId, new ArrayList<>());
									}
									tripRecords.get(tripId).add(new ArriveDepature(station, arrive, departure));
								} catch (ParseException e) {
									try {
										Date arrive = dateFormat24.parse(infoArray[6]);
										Date departure = dateFormat24.parse(infoArray[8]);
										if (!tripRecords.containsKey(tripId)) {
											tripRecords.put(tripId, new ArrayList<>());
										}
										tripRecords.get(tripId).add(new ArriveDepature(station, arrive, departure));
									} catch (ParseException e2) {
										// A row that fits neither pattern is skipped; only the
										// file name is printed.
										System.out.println(file.toString());
									}
								}
							}
						}
					}
				}
				recordReader.close();
				// 计算运行时间
				for (Map.Entry<String, List<ArriveDepature>> trip : tripRecords.entrySet()) {
					List<ArriveDepature> list = trip.getValue();
					// Rows keep file order, so each running time is the arrival at one kept
					// station minus the departure from the previous one. For example, a departure
					// at 08:00:10 and an arrival at 08:02:05 give 115 s.
					for (int j = 1; j < list.size(); j++) {
						Duration runningTime = Duration
								.fromTotalMilliSecond(list.get(j).getArrive().getTime() - list.get(j - 1).getDepature().getTime());
						RunningTimeRecord record = new RunningTimeRecord(list.get(j - 1).getStation(),
								list.get(j).getStation(), runningTime);
						if (validPairs.contains(record.getKey())) {
							if (!runningTimeRecords.containsKey(record.getKey())) {
								runningTimeRecords.put(record.getKey(), new ArrayList<>());
							}
							runningTimeRecords.get(record.getKey()).add(record);
						}
					}
				}
			} catch (IOException e) {
			}
		}
		return runningTimeRecords;
	}

	/**
	 * Returns false for the listed descriptions, which differ between the up and down directions.
	 */
	private boolean isInclude(Station station, boolean up) {
		// 两个方向过渡站
		if (up) {
			if (station.getDescription().equals("万年埠站") || station.getDescription().equals("塘西河公园站")
					|| station.getDescription().equals("高王站") || station.getDescription().equals("南站南广场")
					|| station.getDescription().equals("合肥南站") || station.getDescription().equals("望湖城站")
					|| station.getDescription().equals("葛大店站") || station.getDescription().equals("滨湖会展中心站")
					|| station.getDescription().equals("合工大南区站") || station.getDescription().equals("包公园站")
					|| station.getDescription().equals("大东门站") || station.getDescription().equals("明光路站"))
				return false;
		} else {
			if (station.getDescription().equals("大东门站") || station.getDescription().equals("包公园站")
					|| station.getDescription().equals("合工大南区站") || station.getDescription().equals("望湖城站")
					|| station.getDescription().equals("合肥南站") || station.getDescription().equals("南站南广场")
					|| station.getDescription().equals("滨湖会展中心站") || station.getDescription().equals("高王站")
					|| station.getDescription().equals("云谷路站") || station.getDescription().equals("丙子铺站"))
				return false;
		}
		return true;
	}

	/**
	 * Collects the direction-sensitive keys of consecutive station pairs across all sections of
	 * all trips. The zero duration only serves to build each key.
	 */
	private HashSet<String> buildValidPairs(ITimetableServiceUtility timeTableServiceUtility) {
		HashSet<String> pairs = new HashSet<>();
		for (Trip trip : timeTableServiceUtility.getTimetableService().findAllTrips()) {
			for (TripSection section : trip.getTripSections()) {
				List<TripElement> elements = section.getTripElements();
				for (int i = 1; i < elements.size(); i++) {
					RunningTimeRecord record = new RunningTimeRecord(elements.get(i - 1).getStation(),
							elements.get(i).getStation(), Duration.fromTotalSecond(0));
					pairs.add(record.getKey());
				}
			}
		}
		return pairs;
	}

	// endregion

	class ArriveDepature {
		/**
		 * Holds one row's arrival and departure at a station, in the order the rows appear for a
		 * trip.
		 */
		public ArriveDepature(Station station, Date arrive, Date depature) {
			this.station = station;
			this.arrive = arrive;
			this.depature = depature;
		}

		Station station;
		Date arrive;
		Date depature;

		public Station getStation() {
			return station;
		}

		public Date getArrive() {
			return arrive;
		}

		public Date getDepature() {
			return depature;
		}
	}

	// region Variation

	/**
	 * 车辆服务实例
	 */
	private IRollingStockServiceUtility rollingStockServiceUtility;
	private ITimetableServiceUtility timetableServiceUtility;
	/**
	 * 真实的目标列车运行记录
	 */
	private HashMap<String, List<RunningTimeRecord>> target;
	/**
	 * 待调整的参数
	 */
	private List<Double> parameters;
	/**
	 * 知道哪些参数需要调整
	 */
	private boolean[] isCalibrate;
	/**
	 * 学习率
	 */
	private double[] learningRates;
	/**
	 * 偏导数
	 */
	private double[] partialDerivatives;
	/**
	 * 上个周期的参数
	 */
	private double[] lastParameters;
	/**
	 * 结束条件
	 */
	private int maxRound = 1000;
	private float convergenceCost = 0.01f;
	/**
	 * Delta值
	 */
	private double[] delta;

	/**
	 * Only evaluations run with updateError set replace this value, so perturbed evaluations never
	 * do.
	 */
	private double averageError = Double.MAX_VALUE;

	private TextArea textLog;

	// endregion
}
