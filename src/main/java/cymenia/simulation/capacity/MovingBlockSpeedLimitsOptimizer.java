/*
 * Searches for a speed restriction placed before the bottleneck of a single simulated train that
 * shortens the train's longest blocking-time occupancy, and runs on its own thread. run() first
 * simulates the unchanged network to get a baseline headway, bottleneck and transport time. It
 * then asks the strategy picked by mode (grid search, Monte Carlo or simulated annealing) for a
 * distance/speed pair. Each trial writes capped geometries onto the links through
 * setSpeedLimitsBeforeBottleneck, re-simulates through findBottleneck and restores the links with
 * recoverGeometries. The best trial is then applied for good, and the next round targets the
 * bottleneck it produced, until the headway stops falling.
 */
package cymenia.simulation.capacity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import javafx.application.Platform;
import javafx.scene.control.TableView;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class MovingBlockSpeedLimitsOptimizer extends Thread {
	
	/**
	 * Reference evaluation the strategies compare trials against; they overwrite it with each
	 * trial, so run resets it to the applied result before every round and after the last.
	 */
	private EvaluateResult currentEvalResult;
	
	/**
	 * Maps each link most recently changed by setSpeedLimitsBeforeBottleneck to its saved geometry
	 * list; each backup replaces the previous map, so only the latest change can be undone.
	 */
	private HashMap<Link, List<IGeometry>> backup;

	/**
	 * Grid search step sizes: speeds drop by 5 km/h and distances by 100 m per step.
	 */
	private Velocity speedStep = Velocity.fromKilometerPerHour(5.0);
	private Length lengthStep = Length.fromMeter(100.0);
	
	private IInfrastructureServiceUtility infraUtil;
	private IRollingStockServiceUtility rsUtil;
	private ITimetableServiceUtility ttUtil;
	/**
	 * First section of the first trip the timetable service returns; its paths are searched to
	 * place limits relative to the bottleneck.
	 */
	private TripSection tripSection;
	/**
	 * Simulator of the first train from the latest simulation run; null until findBottleneck or a
	 * round in run has simulated.
	 */
	private AbstractTrainSimulator train;
	
	private TableView<OptimizeHeadwayInfo> headwayResults;
	private TableView<OptimizeHeadwayInfo> optResults;
	private IUIController uiController;
	
	/**
	 * 0 selects grid search, 1 Monte Carlo and 2 simulated annealing; any other value leaves no
	 * result, so run stops after the baseline.
	 */
	private short mode = 1;
	/**
	 * Counts evaluated trials across all rounds and numbers the result rows.
	 */
	private int round = 0;
	
	/**
	 * Lower bounds for distance in metres and speed in km/h used by grid search and Monte Carlo;
	 * simulated annealing has its own 15 km/h floor.
	 */
	private double minDistance = 10.0;
	private double minKMH = 1.0;
	
	/**
	 * Allowed growth of transport time: with 0.5, a 600 s baseline permits trials up to 900 s.
	 */
	private double transportTimeTolerance = 0.5;
	private double maxTransportTimeInSecond = 0.0;
	
	public MovingBlockSpeedLimitsOptimizer(IInfrastructureServiceUtility infraUtil,
			IRollingStockServiceUtility rsUtil, ITimetableServiceUtility ttUtil,
			TableView<OptimizeHeadwayInfo> headwayResults, TableView<OptimizeHeadwayInfo> optResults,
			IUIController uiController, short mode) {
		this.infraUtil = infraUtil;
		this.rsUtil = rsUtil;
		this.ttUtil = ttUtil;
		// Needs at least one trip with at least one section.
		this.tripSection = ttUtil.getTimetableService().findAllTrips().iterator().next().getTripSections().get(0);
		
		this.headwayResults = headwayResults;
		this.optResults = optResults;
		this.uiController = uiController;
		this.mode = mode;
	}
	
	/**
	 * Throws before run has evaluated the baseline, since currentEvalResult is still null; after
	 * run it holds the headway of the last applied limit.
	 */
	public Duration getMaxHeadWay() {
		return currentEvalResult.getHeadWay();
	}
	
	@Override
	public void run() {
		round = 0;
		
		// Baseline without an added limit; it also sets train, which updateUI reads.
		currentEvalResult = findBottleneck(null);
		
		LinkedHashMap<Double, Double> speedLimits = Course.getSpeedLimits(train);
		updateUI(true, speedLimits);

		// Round 0 row with no target, zero distance and zero speed stands for the unchanged run.
		OptimizeHeadwayInfo initHeadwayInfo = new OptimizeHeadwayInfo(round, null, 
				Length.fromMeter(0.0), Velocity.fromKilometerPerHour(0.0),
				currentEvalResult.getBottleneck(), 
				Duration.fromTotalSecond(currentEvalResult.getHeadWay().getTotalSeconds()),
				currentEvalResult.getTransportTime());
		Platform.runLater(() -> optResults.getItems().add(initHeadwayInfo));
		
		// set the maximum transport time
		maxTransportTimeInSecond = currentEvalResult.getTransportTime().getTotalSeconds() * (1 + transportTimeTolerance);
		System.out.println(maxTransportTimeInSecond);
		
		// Bottleneck the next round works on, and the headway that round must beat to continue.
		IInfrastructureResource toBeOptimizedBottleneck = currentEvalResult.getBottleneck();
		Duration lastHeadway = Duration.fromTotalSecond(currentEvalResult.getHeadWay().getTotalSeconds());
		OptimizeHeadwayInfo optHeadwayInfo = null;
		// the evaluation with the speed limits applied so far: the baseline of each round and the result
		EvaluateResult appliedEvalResult = currentEvalResult;

		boolean isOptFinished = false;
		while (!isOptFinished) {
			// From the second round on, the previous round's best trial is written onto the links
			// with no recoverGeometries afterwards, so it stays, and is re-simulated so the charts
			// and train reflect the new profile.
			if (optHeadwayInfo != null) {
				this.setSpeedLimitsBeforeBottleneck(optHeadwayInfo.getToBeOptimizedBottleneck(),
						optHeadwayInfo.getDistance(), optHeadwayInfo.getVelocity().getKilometerPerHour());
				
				SingleSimulationManager simulator = SingleSimulationManager.getInstance(infraUtil, rsUtil, ttUtil);
				simulator.run();
				train = simulator.getTrainSimulators().get(0);
				
				speedLimits = Course.getSpeedLimits(train);
				updateUI(false, speedLimits);
				
				lastHeadway = Duration.fromTotalSecond(optHeadwayInfo.getHeadway().getTotalSeconds());
				toBeOptimizedBottleneck = optHeadwayInfo.getBottleneck();
				// Rebuilt from the best trial, because the search left currentEvalResult at
				// whatever trial it ran last.
				appliedEvalResult = new EvaluateResult(lastHeadway, optHeadwayInfo.getTransportTime(), toBeOptimizedBottleneck);
			}
			// Each round thus compares its trials with the applied limits, not with the previous
			// round's final trial.
			currentEvalResult = appliedEvalResult;
			
			switch(mode) {
				case 0:
					optHeadwayInfo = optimizeOnBottleneckInGridSearch(toBeOptimizedBottleneck);
					break;
				case 1:
					optHeadwayInfo = optimizeOnBottleneckInMonteCarlo(toBeOptimizedBottleneck);
					break;
				case 2:
					optHeadwayInfo = optimizeOnBottleneckWithSimulatedAnnealing(toBeOptimizedBottleneck,
							optHeadwayInfo == null ? null : optHeadwayInfo.getHeadway());
					break;
				default:
					uiController.updateMessage("Please select optimization mode");
					break;
			}
			
			// Copy for the lambda, which needs an effectively final variable; a null result adds
			// an empty row.
			OptimizeHeadwayInfo roundResult = optHeadwayInfo;
			Platform.runLater(() -> optResults.getItems().add(roundResult));

			// Stops when no feasible trial was found or the best headway is not strictly lower,
			// e.g. 120 s after 120 s; this last result is listed but never written onto the links.
			if (optHeadwayInfo == null || 
					lastHeadway.getTotalSeconds() <= optHeadwayInfo.getHeadway().getTotalSeconds()) {
				isOptFinished = true;
				currentEvalResult = appliedEvalResult;
				uiController.updateMessage("optimization completed in: "+round+" rounds.");
			}
		}
	}

	/**
	 * The Runnable reads the train field when it executes on the JavaFX thread, not when updateUI
	 * is called.
	 */
	private void updateUI(boolean isOrigin, LinkedHashMap<Double, Double> speedLimits) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				uiController.updateOptimizationCharts(train, speedLimits, isOrigin);
			}
		});		
	}

	/**
	 * Tries up to 100 distance/speed pairs by a random walk from a uniform random start. Returns
	 * at once when a feasible trial moves the bottleneck elsewhere without exceeding
	 * headwayInLastOptimization (no bound in the first round); otherwise returns the feasible
	 * trial with the lowest headway, or null if every trial broke the transport-time limit.
	 */
	private OptimizeHeadwayInfo optimizeOnBottleneckWithSimulatedAnnealing(
			IInfrastructureResource toBeOptimizedBottleneck, Duration headwayInLastOptimization) {
		uiController.updateMessage("start optimization ...");
		
		System.out.println("To be optimizedBottleneck: " + toBeOptimizedBottleneck);
		
		double temperature = 100.0;
		double minDist = minDistance;
		// Upper speed is the maximum speed at the end of the first geometry segment of the
		// bottleneck's first edge.
		double maxKMH = toBeOptimizedBottleneck.getPath().getEdges().get(0).splitByGeometry().get(0).
				getMaxVelocityAtEnd().getKilometerPerHour();
		// This local 15 km/h floor hides the minKMH field.
		double minKMH = 15;
		double maxDist = findMaxDistance(toBeOptimizedBottleneck).getMeter();
		Random random = new Random();
		
		// Uniform start: with bounds 10 m and 410 m, a draw of 0.5 gives 10 + 0.5 * 400 = 210 m.
		double testMeter = minDist + random.nextDouble() * (maxDist - minDist);
		double testKMH = minKMH + random.nextDouble() * (maxKMH - minKMH);
		
		OptimizeHeadwayInfo optHeadwayInfo = null;
		
		int numIterations = 100;
		for (int i = 0; i < numIterations; i++) {
			round++;
			setSpeedLimitsBeforeBottleneck(toBeOptimizedBottleneck, Length.fromMeter(testMeter), testKMH);
			EvaluateResult newResult = findBottleneck(toBeOptimizedBottleneck);
			OptimizeHeadwayInfo newOptHeadwayInfo = new OptimizeHeadwayInfo(round, toBeOptimizedBottleneck,
					Length.fromMeter(testMeter), Velocity.fromKilometerPerHour(testKMH), newResult.getBottleneck(), 
					Duration.fromTotalSecond(newResult.getHeadWay().getTotalSeconds()),
					newResult.getTransportTime()
					);
			
			// if transport time larger than tolerance, ignore it
			if (newResult.getTransportTime().getTotalSeconds() > maxTransportTimeInSecond) {
				// re-try
				testMeter += random.nextGaussian() * 10.0;
				testKMH += random.nextGaussian() * 5.0;
				// Gaussian steps with standard deviations of 10 m and 5 km/h, clamped back into
				// the search box.
				testMeter = testMeter > maxDist ? maxDist : testMeter;
				testMeter = testMeter < minDist ? minDist : testMeter;
				testKMH = testKMH > maxKMH ? maxKMH : testKMH;
				testKMH = testKMH < minKMH ? minKMH : testKMH;
				
				// Undoes this trial's link changes before the next trial writes new ones.
				recoverGeometries();
				System.out.println("Round: " + i + " transport time is larger than tolerance, ignore the result.");
			} else {
				
				// find a new bottleneck, then use the optimization result
				if (!newResult.getBottleneck().equals(toBeOptimizedBottleneck) &&
						(headwayInLastOptimization == null ||
						  newResult.getHeadWay().getTotalSeconds() <= headwayInLastOptimization.getTotalSeconds())
						) {
					System.out.println("new bottleneck: "+newResult.getBottleneck()+" founded in "+i+" rounds.");
					System.out.println("min. headway: "+newResult.getHeadWay().getTotalSeconds());
					
					optHeadwayInfo = newOptHeadwayInfo;
					Platform.runLater(() -> headwayResults.getItems().add(newOptHeadwayInfo));				
					recoverGeometries();
					
					return optHeadwayInfo;
				} else {
					// apply simulated annealing
					double diff = newResult.getHeadWay().getTotalSeconds() - currentEvalResult.getHeadWay().getTotalSeconds();
					// Temperature falls as 100/(i+1): 100 at i = 0, 2 at i = 49, 1 at i = 99.
					double t = temperature / (i + 1);
					// A trial 2 s worse is accepted with probability exp(-0.02) ≈ 0.98 at t = 100
					// but exp(-2) ≈ 0.14 at t = 1; a diff of 0 gives criterion 1, so it is always
					// accepted.
					double criterion = Math.exp((-1.0 * diff) / t);
					System.out.println("Round: " + i + " diff: " + diff + " t: " + t + " Criterion:" + criterion);
	
					// Accepted trials become the reference for later diffs and are listed;
					// acceptance does not decide what is returned.
					if (diff < 0 || (random.nextDouble() < criterion)) {
						// update the solution as current solution
						currentEvalResult = newResult;
						Platform.runLater(() -> headwayResults.getItems().add(newOptHeadwayInfo));
					}
					// move on to the next test point, also from a rejected one
					testMeter += random.nextGaussian() * 10.0;
					testKMH += random.nextGaussian() * 5.0;
					testMeter = testMeter > maxDist ? maxDist : testMeter;
					testMeter = testMeter < minDist ? minDist : testMeter;
					testKMH = testKMH > maxKMH ? maxKMH : testKMH;
					testKMH = testKMH < minKMH ? minKMH : testKMH;
					// The best feasible trial is kept apart from the accepted one.
					if (optHeadwayInfo == null
							|| newResult.getHeadWay().getTotalSeconds() < optHeadwayInfo.getHeadway().getTotalSeconds()) {
						optHeadwayInfo = newOptHeadwayInfo;
					}
					recoverGeometries();
				}	
			}
			
		}
		
		return optHeadwayInfo;
	}

	/**
	 * Returns what findFirstDistance reports for the bottleneck's start position on the first trip
	 * path that includes it, or null when none does; it is the largest distance tried for a limit.
	 */
	private Length findMaxDistance(IInfrastructureResource bottleneck) {
		RelativePosition startPosition = findStartPosition(bottleneck);
		for (int i = 0; i < tripSection.getTripElements().size() - 1; i++) {
			LinkPath path = tripSection.getNextPathStartFrom(i);
			if (path.include(startPosition)) {
				return path.findFirstDistance(startPosition, Length.fromMeter(0.0));
			}
		}
		return null;
	}

	/**
	 * optimize the train driving profile near the given bottleneck for once.
	 * 
	 * @param toBeOptimizedBottleneck
	 */
	private OptimizeHeadwayInfo optimizeOnBottleneckInGridSearch(IInfrastructureResource toBeOptimizedBottleneck) {
		// Trials must be no worse than the round's starting headway; with equal headways the later
		// trial wins.
		double minHeadwayInSeconds = currentEvalResult.getHeadWay().getTotalSeconds();
		OptimizeHeadwayInfo optimizedHeadwayInfo = null;
		
		uiController.updateMessage("start optimization ...");
		LinkEdge firstEdge = toBeOptimizedBottleneck.getPath().getEdges().
				get(0);
		Velocity targetVelocity = firstEdge.splitByGeometry().get(0).getMaxVelocityAtEnd();
		
		// The step value is replaced at once, so the speed scan starts from the target velocity.
		double testKMH = speedStep.getKilometerPerHour();
		testKMH = targetVelocity.getKilometerPerHour();
		// A target of 80 km/h scans 80, 75, ..., 5 km/h (16 speeds); with a 450 m maximum,
		// distances 450, 350, 250, 150, 50 m give 80 trials.
		while (testKMH > minKMH) {
			boolean canSetSpeedLimit = true;
			double testMeter = findMaxDistance(toBeOptimizedBottleneck).getMeter();
			while (testMeter > minDistance) {
				
				canSetSpeedLimit = setSpeedLimitsBeforeBottleneck(toBeOptimizedBottleneck, 
						Length.fromMeter(testMeter), testKMH);
				if (canSetSpeedLimit) {
					round++;
					// Overwrites the round's reference; run restores it before the next round.
					currentEvalResult = findBottleneck(toBeOptimizedBottleneck);
					OptimizeHeadwayInfo newHeadwayInfo = new OptimizeHeadwayInfo(round, toBeOptimizedBottleneck,
							Length.fromMeter(testMeter), Velocity.fromKilometerPerHour(testKMH),
							currentEvalResult.getBottleneck(), 
							Duration.fromTotalSecond(currentEvalResult.getHeadWay().getTotalSeconds()),
							currentEvalResult.getTransportTime());
					
					recoverGeometries();
					// Every placed trial is listed, feasible or not.
					Platform.runLater(() -> headwayResults.getItems().add(newHeadwayInfo));
					
					if (currentEvalResult.getTransportTime().getTotalSeconds() <= maxTransportTimeInSecond) {
						if (currentEvalResult.getHeadWay().getTotalSeconds() <= minHeadwayInSeconds) {
							minHeadwayInSeconds = currentEvalResult.getHeadWay().getTotalSeconds();
							optimizedHeadwayInfo = newHeadwayInfo;
						}
					}
				}
				
				testMeter -= lengthStep.getMeter();
			}
			testKMH -= speedStep.getKilometerPerHour();
		}
		return optimizedHeadwayInfo;
	}

	/**
	 * optimize the train driving profile near the given bottleneck for once.
	 * 
	 * @param toBeOptimizedBottleneck
	 */
	private OptimizeHeadwayInfo optimizeOnBottleneckInMonteCarlo(IInfrastructureResource toBeOptimizedBottleneck) {
		// The local round counts samples, while this.round counts only trials whose limit could be
		// placed.
		int numMT = 500;
		int round = 0;
		double minHeadwayInSeconds = currentEvalResult.getHeadWay().getTotalSeconds();
		OptimizeHeadwayInfo optimizedHeadwayInfo = null;
		
		uiController.updateMessage("start optimization ...");
		LinkEdge firstEdge = toBeOptimizedBottleneck.getPath().getEdges().get(0);
		Velocity targetVelocity = firstEdge.splitByGeometry().get(0).getMaxVelocityAtEnd();
		Random random = new Random();
		
		while (round < numMT) {
			boolean canSetSpeedLimit = true;
			double maxMeter = findMaxDistance(toBeOptimizedBottleneck).getMeter();
			double maxKMH = targetVelocity.getKilometerPerHour();
			
			double rM = random.nextDouble();
			double rV = random.nextDouble();
			// Uniform sample: with rM = 0.25 and a 410 m maximum, 10 + 400 * 0.25 = 110 m; the
			// speed lies between the minKMH field and the target velocity.
			double testMeter = minDistance + (maxMeter - minDistance) * rM;
			double testKMH = minKMH + (maxKMH - minKMH) * rV;
			
			canSetSpeedLimit = setSpeedLimitsBeforeBottleneck(toBeOptimizedBottleneck, 
					Length.fromMeter(testMeter), testKMH);
			if (canSetSpeedLimit) {
				this.round++;
				currentEvalResult = findBottleneck(toBeOptimizedBottleneck);
				OptimizeHeadwayInfo newHeadwayInfo = new OptimizeHeadwayInfo(this.round, toBeOptimizedBottleneck,
						Length.fromMeter(testMeter), Velocity.fromKilometerPerHour(testKMH),
						currentEvalResult.getBottleneck(), 
						Duration.fromTotalSecond(currentEvalResult.getHeadWay().getTotalSeconds()),
						currentEvalResult.getTransportTime());
				
				// Restored before the checks, so the next sample starts from the applied profile.
				recoverGeometries();
				if (currentEvalResult.getTransportTime().getTotalSeconds() <= maxTransportTimeInSecond) {
					if (currentEvalResult.getHeadWay().getTotalSeconds() <= minHeadwayInSeconds) {
						minHeadwayInSeconds = currentEvalResult.getHeadWay().getTotalSeconds();
						
						// Only improvements are listed here, unlike in grid search.
						Platform.runLater(() -> headwayResults.getItems().add(newHeadwayInfo));
						
						optimizedHeadwayInfo = newHeadwayInfo;
					}
				}
			}
			
			round++;
		}
		
		return optimizedHeadwayInfo;
	}

	/**
	 * Starts a new map on every call, so geometries saved by an earlier unrecovered call can no
	 * longer be restored.
	 */
	private void backUpGeometries(LinkPath path) {
		backup = new HashMap<>();		
		for (LinkEdge edge : path.getEdges()) {
			backup.put(edge.getLink(), edge.getLink().getGeometries());
		}
	}

	/**
	 * Puts each saved list back on its link and empties the map, so a repeated call changes
	 * nothing.
	 */
	private void recoverGeometries() {
		for (Link link : backup.keySet()) {
			link.setGeometries(backup.get(link));
		}
		backup.clear();
	}

	/**
	 * run the simulation and find the resource with the longest occupancy as bottleneck.
	 * 
	 * @param toBeOptimizedBottleneck
	 */
	public EvaluateResult findBottleneck(IInfrastructureResource toBeOptimizedBottleneck) {
		// find the bottleneck
		SingleSimulationManager simulator = SingleSimulationManager.getInstance(infraUtil, rsUtil, ttUtil);
		// Simulates with whatever geometries are on the links now, so trial limits must be written
		// before and restored after.
		simulator.run();
		train = simulator.getTrainSimulators().get(0);
		List<ResourceOccupancy> resourceOccupancies = train.getBlockingTimeStairWay();
		// If the stairway has at most two entries, the headway stays 0 and the bottleneck null.
		double maxHeadwayInSeconds = 0;
		IInfrastructureResource bottleneck = null;
		int bottlenneckIdx = -1;
		// Skips the first and last occupancies; strict > keeps the earliest of equal durations,
		// e.g. durations 30, 95, 120, 120, 40 select index 2 with 120 s.
		for (int i = 1; i < resourceOccupancies.size() - 1; i++) {
			ResourceOccupancy occupancy = resourceOccupancies.get(i);
			if (occupancy.getDuration().getTotalSeconds() > maxHeadwayInSeconds) {
				maxHeadwayInSeconds = occupancy.getDuration().getTotalSeconds();
				bottleneck = occupancy.getResource();
				bottlenneckIdx = i;
			}
		}
		
		// Transport time is the train's terminate time minus its active time.
		return new EvaluateResult(Duration.fromTotalSecond(maxHeadwayInSeconds), 
				train.getTerminateTime().getDifference(train.getActiveTime()),
				bottleneck);
	}

	/**
	 * Start of the bottleneck path, or the start of its first edge whose link's element has more
	 * than two ports.
	 */
	private RelativePosition findStartPosition(IInfrastructureResource bottleneck) {
		RelativePosition startPosition = bottleneck.getPath().getStartPosition();
		for (LinkEdge edge : bottleneck.getPath().getEdges()) {
			if (edge.getLink().getInfrastructureElement().getPorts().size() > 2) {
				startPosition = edge.getStartPosition();
				break;
			}
		}
		return startPosition;
	}

	/**
	 * set speed limits before the bottleneck; the original geometries are backed up
	 * so that recoverGeometries can restore them after evaluating headway.
	 */
	public boolean setSpeedLimitsBeforeBottleneck(IInfrastructureResource bottleneck, Length length,
			double speedInKMH) {
		// The limit ends at this position and reaches the given length back from it.
		RelativePosition startPosition = findStartPosition(bottleneck);
		for (int i = 0; i < tripSection.getTripElements().size() - 1; i++) {
			LinkPath path = tripSection.getNextPathStartFrom(i);
			
			Length distance = path.findFirstDistance(startPosition, Length.fromMeter(0));
			// The first path yielding a distance decides; later paths are not tried.
			if (distance != null) {
				// not enough length to put the speed limit sign point
				if (distance.getMeter() < length.getMeter()) {
					return false;
				}
				
				// Stretch of the given length leading up to the start position; these are the
				// links to change.
				LinkPath adjustedPath = path.getBackwardPartialPath(startPosition, length);
				
				// The backup has to come before updateGeometries so recoverGeometries can undo the
				// change.
				backUpGeometries(adjustedPath);
				
				for (LinkEdge edge : adjustedPath.getEdges()) {
					List<IGeometry> geometries = new ArrayList<>();
					List<LinkEdge> splitEdges = edge.splitByGeometry();
					for(LinkEdge splitEdge : splitEdges) {
						Velocity maxVelocity = splitEdge.getMaxVelocityAtEnd();
						
						// Each segment keeps its length, curvature and gradient; its speed becomes
						// min(limit, segment max), e.g. a 40 km/h limit on a 60 km/h segment gives
						// 40, on a 30 km/h segment keeps 30.
						geometries.add(new SimpleGeometry(splitEdge.getLength(), splitEdge.getCurvatureAtEnd(),
								splitEdge.getGradientAtEnd(), Velocity.fromKilometerPerHour(
										Double.min(speedInKMH, maxVelocity.getKilometerPerHour()))));
					}
					
					edge.getLink().updateGeometries(geometries, edge.getStartLength());
				}
				return true;
			}
		}
		
		// No trip path yields a distance for the start position, so nothing was changed.
		return false;
	}
	
	/**
	 * Outcome of one simulation: the longest occupancy as headway, the train's transport time and
	 * the resource with that occupancy.
	 */
	class EvaluateResult {
		private Duration headWay;
		private Duration transportTime;
		private IInfrastructureResource bottleneck;
		
		public EvaluateResult(Duration headWay, Duration transportTime, IInfrastructureResource bottleneck) {
			this.headWay = headWay;
			this.transportTime = transportTime;
			this.bottleneck = bottleneck;
		}
		
		public Duration getHeadWay() {
			return headWay;
		}
		
		public Duration getTransportTime() {
			return transportTime;
		}
		
		public IInfrastructureResource getBottleneck() {
			return bottleneck;
		}
	}
	
	/**
	 * run calls updateMessage directly on the optimizer thread, but updateOptimizationCharts only
	 * through Platform.runLater; isOrigin is true only for the baseline profile.
	 */
	public interface IUIController {
		
		void updateOptimizationCharts(AbstractTrainSimulator train, 
				LinkedHashMap<Double, 
				Double> speedLimits, boolean isOrigin);
		
		void updateMessage(String msg);
	}
}
