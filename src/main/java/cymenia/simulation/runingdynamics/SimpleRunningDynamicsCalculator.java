/*
 * Builds a course without a detailed driving model: each stretch of track is run at the lower of
 * its end speed limit and the train's top speed, then stretched by a per-stop reserve rate. The
 * rate is chosen so that each run between stops takes about its scheduled time. The constructor
 * computes the rates once per trip element from the timetable and a simple minimum running time.
 * buildCourse then walks the path piece by piece, tracking the next operational point, appending
 * moving points and inserting a dwell point where a stop with non-zero dwell falls. Disturbances
 * are ignored.
 */
package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SimpleRunningDynamicsCalculator implements IRunningDynamicCalculator {

	private Velocity vMaxTrain;
	private TrainDefinition trainDef;
	private TripSection tripSection;

	/**
	 * Index i holds the reserve rate for the run from trip element i-1 to i; index 0 is 0.
	 */
	protected double[] reserveRates;

	public SimpleRunningDynamicsCalculator(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;

		// Must run after trainDef is set, since the minimum running times it computes read the
		// train's top speed.
		initReserveRates();

		vMaxTrain = this.trainDef.getMaxVelocity();
	}

	/**
	 * Over every geometry piece of the path, sums length divided by the lower of the piece's end
	 * speed limit and the train's top speed, ignoring acceleration and the initial speed; the
	 * target speed is passed through unchanged. Example: 1000 m at min(25, 30) m/s adds 40 s.
	 */
	private RunningTimeCalculationResult calcuateMinRunningTime(LinkPath path, Velocity vInitial,
			Velocity targetVelocity) {
		double totalSeconds = 0;
		for (LinkEdge originEdge : path.getEdges()) {
			for (LinkEdge edge : originEdge.splitByGeometry()) {
				totalSeconds += edge.getLength().getMeter() / Math.min(edge.getMaxVelocityAtEnd().getMeterPerSecond(),
						trainDef.getMaxVelocity().getMeterPerSecond());
			}
		}
		return new RunningTimeCalculationResult(Duration.fromTotalMilliSecond(totalSeconds * 1000), targetVelocity);
	}

	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex,
			Duration delay) {
		List<DiscretePoint> points = new ArrayList<>();

		int currentOPIndex = nextOPIndex;
		InfrastructureObject currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
		RelativePosition opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
		// The rate for the run toward nextOPIndex applies until that stop is passed.
		double reserveRate = reserveRates[currentOPIndex];

		points.add(new DiscretePoint(Length.fromMeter(0), initialStatus.getVelocity(), Duration.fromTotalSecond(0)));

		for (LinkEdge originEdge : validPath.getEdges()) {
			for (LinkEdge edge : originEdge.splitByGeometry()) {
				double vMaxMpS = Math.min(edge.getMaxVelocityAtEnd().getMeterPerSecond(),
						vMaxTrain.getMeterPerSecond());
				boolean isOPIncluded = isInclude(edge, opPosition);

				Duration dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
				// Zero-length pieces and zero speed limits produce no moving point, which also
				// keeps setMovingPoint from dividing by zero.
				if (edge.getLength().getMeter() != 0 && vMaxMpS != 0) {

					if (isOPIncluded && !dwellTime.isZero()) {

						// Distance from the piece's start to the stop; the remainder after the
						// dwell gets a second moving point at the same speed and rate.
						double meter = opPosition.getDistance().getMeter()
								- edge.getStartPosition().getDistance().getMeter();

						setMovingPoint(points, vMaxMpS, meter, reserveRate);

						// 停車
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
								Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));

						meter = edge.getEndPosition().getDistance().getMeter()
								- opPosition.getDistance().getMeter();
						setMovingPoint(points, vMaxMpS, meter, reserveRate);

					} else {
						setMovingPoint(points, vMaxMpS, edge.getLength().getMeter(), reserveRate);
					}
				} else {
					// A stop on a zero-length piece still gets its dwell point.
					if (edge.getLength().getMeter() == 0 && isOPIncluded && !dwellTime.isZero()) {
						// 停車
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
								Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));
					}
				}
				// Passing an operational point moves on to the next trip element and its reserve
				// rate; at the last element the index stays put.
				if (isOPIncluded && currentOPIndex < reserveRates.length - 1) {
					currentOPIndex++;
					reserveRate = reserveRates[currentOPIndex];
					currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
					opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
					dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
				}
			}
		}
		return new Course(points, validPath, initialStatus);
	}

	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		// Do Nothing
	}

	/**
	 * Example: 500 m at 20 m/s with rate 0.25 gives 25 s stretched to 31.25 s and a stored speed
	 * of 16 m/s, which covers 500 m in that time.
	 */
	private void setMovingPoint(List<DiscretePoint> points, double vMaxMpS, double meter, double reserveRate) {
		if (meter == 0) {
			return;
		}

		double seconds = meter / vMaxMpS;
		// 予備率を加算
		seconds = seconds * (1 + reserveRate);

		points.add(new DiscretePoint(Length.fromMeter(meter),
				// 余裕時間で速度を下げる
				Velocity.fromMeterPerSecond(vMaxMpS / (1 + reserveRate)),
				Duration.fromTotalSecond(seconds)));
	}

	private boolean isInclude(LinkEdge edge, RelativePosition position) {
		if (position != null
				&& edge.getLink().equals(position.getLink())
				&& edge.getStartPosition().compareTo(position) <= 0
				&& edge.getEndPosition().compareTo(position) >= 0) {
			return true;
		}
		return false;
	}

	public TrainDefinition getTrainDefinition() {
		return trainDef;
	}

	private void initReserveRates() {
		this.reserveRates = new double[tripSection.getTripElements().size()];
		// reserveRates[0]は0とする
		this.reserveRates[0] = 0;
		// Rate = (scheduled - minimum) / minimum, with a negative reserve clamped to 0. Example:
		// scheduled 120 s and minimum 100 s give 0.2.
		for (int i = 1; i < tripSection.getTripElements().size(); i++) {
			LinkPath path = tripSection.getNextPathStartFrom(i - 1);
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriveTime()
					.getDifference(tripSection.getTripElements().get(i - 1).getDepartureTime());
			Duration minRunningTime = calcuateMinRunningTime(path, getTargetVelocityAtStop(i - 1),
					getTargetVelocityAtStop(i)).getRunningTime();
			Duration reserveTime = Duration
					.fromTotalMilliSecond(scheduledRunningTime.getTotalMilliSecond()
							- minRunningTime.getTotalMilliSecond());
			if (reserveTime.getTotalMilliSecond() < 0) {
				reserveRates[i] = 0;
			} else {
				reserveRates[i] = reserveTime.getTotalMilliSecond() / minRunningTime.getTotalMilliSecond();
			}
		}
	}

	/**
	 * Zero at the first element and at any element with a dwell. A pass-through element gets the
	 * average scheduled speed over the preceding path, capped by the end speed limit of that
	 * path's last edge and by the train's top speed. Example: 6000 m in 300 s gives 20 m/s, capped
	 * to 15 m/s if the limit is 15.
	 */
	private Velocity getTargetVelocityAtStop(int i) {
		if (i == 0) {
			return Velocity.fromKilometerPerHour(0);
		}
		LinkPath path = tripSection.getNextPathStartFrom(i - 1);
		if (tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriveTime()
					.getDifference(tripSection.getTripElements().get(i - 1).getDepartureTime());
			Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength().getMeter()
					/ scheduledRunningTime.getTotalSeconds());
			// 区間末端の制限速度と列車最高速度の小さい方
			Velocity maxVelocity = Velocity.fromMeterPerSecond(Math.min(
					path.getEdges().get(path.getEdges().size() - 1).getMaxVelocityAtEnd().getMeterPerSecond(),
					trainDef.getMaxVelocity().getMeterPerSecond()));
			if (maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
				targetVelocity = maxVelocity;
			}
			return targetVelocity;
		} else {
			// 停車する場合は0
			return Velocity.fromKilometerPerHour(0);
		}
	}

}
