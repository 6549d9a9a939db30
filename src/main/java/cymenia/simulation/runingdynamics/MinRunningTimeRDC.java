/*
 * Builds a minimum-running-time course for a train along a path. The path is first cut into moving
 * sections at each stop with a non-zero dwell, and each section gets a fastest driving pattern
 * that ends at standstill. The points are then joined, with a zero-distance dwell point between
 * consecutive sections. buildCourse relies on getMovingSections' section count to decide how many
 * dwell points to insert. A static helper runs this over a whole trip section from standstill at
 * time zero and reads the shortest running time between consecutive trip elements out of the
 * course.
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
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MinRunningTimeRDC implements IRunningDynamicCalculator {

	protected TrainDefinition trainDef;
	protected TripSection tripSection;
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;

	public MinRunningTimeRDC(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;
	}

	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.disturbanceMap = map;
	}

	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay) {
		List<DiscretePoint> points = new ArrayList<>();

		// モーションセクションの作成
		final List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);
		// 停車駅のインデックスをモーションセクションが分割された数に合わせて進める
		int currentNextOPIndex = nextOPIndex;
		// One fewer than the number of sections: the dwell points still to insert, so the last
		// section, which ends the path, gets none.
		int count = movingSections.size() - 1;

		// Seed point at distance zero with the starting speed and no elapsed time; later points
		// are appended in travel order.
		points.add(
				new DiscretePoint(Length.fromMeter(0), initialStatus.getVelocity(), Duration.fromTotalSecond(0)));

		// Speed at the start of the current section; only the first section starts from the given
		// speed, every later one from the standstill after a dwell.
		Velocity vInitial = Velocity.copy(initialStatus.getVelocity());
		for (MovingSection movingSection : movingSections) {
			// 最小所要時間運転パターンを作る
			final List<CharacteristicSection> characteristicSections = movingSection
					.buildCharacteristicsSectionsWithMinRunningTime(vInitial, Velocity.fromKilometerPerHour(0));

			// 作成した運転曲線をコースに追加する
			for (CharacteristicSection cs : characteristicSections) {

				for (BehaviorSection bs : cs.getBehaviorSections()) {
					for (DiscretePoint point : bs.getPoints()) {
						// Zero-distance points are dropped, so the only zero-distance points in
						// the course are the seed point and the dwell points added below.
						if (point.getDistance().getMeter() > 0) {
							points.add(point);
						}
					}
				}
			}
			// 停車を作成する
			if (count > 0) {
				// Scans forward from the last stop used for the first trip element with a non-zero
				// dwell, matching getMovingSections, which splits the path only at such stops.
				// Example: with dwells 0, 30 s, 0 and nextOPIndex 0, the first section is followed
				// by a 30 s dwell point from element 1, and the index moves to 2.
				for (int i = currentNextOPIndex; i < tripSection.getTripElements().size(); i++) {
					Duration dwellTime = tripSection.getTripElements().get(i).getDwellTimespan();
					if (!dwellTime.isZero()) {
						// 停車時間
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
								Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));
						currentNextOPIndex = i + 1;
						count--;
						break;
					}
				}
			}

			// 次のセクションは停車状態（0km/h）から発車する
			vInitial = Velocity.fromKilometerPerHour(0);
		}
		return new Course(points, validPath, initialStatus);
	}

	/**
	 * Returns one duration per trip element, where entry i+1 is the time from departure at element
	 * i to arrival at element i+1; entry 0 is never assigned and stays null.
	 */
	public static Duration[] calculationMinRunningTime(TrainDefinition trainDef, TripSection tripSection) {
		Duration[] min_runing_times = new Duration[tripSection.getTripElements().size()];
		LinkPath validPath = LinkPath.create();
		// Concatenates the path from each element to the next so the course spans the whole trip
		// section; the last element has no following path.
		for (int index = 0; index < tripSection.getTripElements().size() - 1; index++) {
			validPath.append(tripSection.getNextPathStartFrom(index));
		}
		MinRunningTimeRDC rdc = new MinRunningTimeRDC(trainDef, tripSection);
		Course course = rdc.buildCourse(new TrainDynamics(
				// 時刻
				Time.getInstance(0),
				// 先頭位置
				tripSection.getStartHeadPosition(),
				// 初期速度
				Velocity.fromKilometerPerHour(0)),
				validPath, // パス
				0, // 次のOPのインデックス
				Duration.fromTotalSecond(0) // 遅延
		);

		List<TrainDynamics> dynamicsArrive = new ArrayList<>();
		List<TrainDynamics> dynamicsDeparture = new ArrayList<>();
		for (TripElement elem : tripSection.getTripElements()) {
			// The false and true flags select the dynamics used as arrival and departure at the
			// element's operational point.
			TrainDynamics arrive = course.getDynamicsByFirstObject(elem.getOperationalPoint(), false);
			TrainDynamics departure = course.getDynamicsByFirstObject(elem.getOperationalPoint(), true);
			if (arrive == null || departure == null) {
				arrive = course.getDynamicsByFirstObject(elem.getOperationalPoint(), false);
				departure = course.getDynamicsByFirstObject(elem.getOperationalPoint(), true);
			}
			dynamicsArrive.add(arrive);
			dynamicsDeparture.add(departure);
		}

		// Example: departure from element 0 at 60 s and arrival at element 1 at 250 s give entry 1
		// a running time of 190 s.
		for (int i = 0; i < tripSection.getTripElements().size() - 1; i++) {
			min_runing_times[i + 1] = dynamicsArrive.get(i + 1).getTime()
					.getDifference(dynamicsDeparture.get(i).getTime());
		}
		return min_runing_times;
	}

	/** 
	 * 停車駅でモーションセクションを分割する
	 */
	protected List<MovingSection> getMovingSections(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex) {
		// Each section ends at a stop with non-zero dwell, so the list holds one more section than
		// the number of such stops found on the path.
		List<MovingSection> movingSections = new ArrayList<>();
		int currentOPIndex = nextOPIndex;

		InfrastructureObject currentOP = null;
		RelativePosition opPosition = null;
		Duration dwellTime = Duration.fromTotalSecond(0);

		// When nextOPIndex is past the last trip element there is no stop to look for, and the
		// whole path becomes one section.
		if (currentOPIndex < tripSection.getTripElements().size()) {
			currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
			// The stop is located on the path by searching from the train's head position.
			opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
			dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
		}

		List<LinkEdge> edges = new ArrayList<>();
		for (LinkEdge edge : validPath.getEdges()) {
			boolean isOPIncluded = false;
			if (opPosition != null) {
				isOPIncluded = isInclude(edge, opPosition);
			}
			// The edge is cut at the stop: the part up to the stop closes the current section, and
			// the part after it opens the next one.
			if (isOPIncluded && !dwellTime.isZero()) {
				// 停車駅で、停車時間はゼロではない場合
				edges.add(LinkEdge.create(
						edge.getLink(),
						edge.getStartPosition().getDistance(),
						opPosition.getDistance()));

				// 停車駅で終わるモーションセクション
				movingSections.add(MovingSection.getInstance(edges, trainDef));

				// 次のモーションセクションの最初リンクエッジ
				edges = new ArrayList<>();
				edges.add(LinkEdge.create(
						edge.getLink(),
						opPosition.getDistance(),
						edge.getEndPosition().getDistance()));

				// After the last trip element, clearing the position prevents any further
				// splitting.
				if (currentOPIndex < tripSection.getTripElements().size() - 1) {
					currentOPIndex++;
					currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
					opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
					dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
				} else {
					opPosition = null;
					dwellTime = Duration.fromTotalMilliSecond(0);
				}
			} else {
				edges.add(edge);
				// A stop with zero dwell keeps the edge whole and only moves on to the next trip
				// element.
				if (isOPIncluded) {
					// 停車駅はあるが、停車時間はゼロ
					if (currentOPIndex < tripSection.getTripElements().size() - 1) {
						currentOPIndex++;
						currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
						opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
						dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
					} else {
						opPosition = null;
						dwellTime = Duration.fromTotalMilliSecond(0);
					}
				}
			}
		}
		// The edges left after the last split form the final section, even when that list holds
		// only the remainder of a split edge.
		movingSections.add(MovingSection.getInstance(edges, trainDef));
		return movingSections;
	}

	/**
	 * True when the position lies on the edge's link between its start and end, both ends
	 * included; a null position gives false.
	 */
	private boolean isInclude(LinkEdge edge, RelativePosition position) {
		if (position != null
				&& edge.getLink().equals(position.getLink())
				&& edge.getStartPosition().compareTo(position) <= 0
				&& edge.getEndPosition().compareTo(position) >= 0) {
			return true;
		}
		return false;
	}

}
