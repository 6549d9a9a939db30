/*
 * Spreads a trip's scheduled time reserve over its running legs to lower energy use. The class
 * reuses the parent's minimum-running-time profile for each moving section. The reserve for a leg
 * is its scheduled time minus its minimum running time. buildCourse gives each moving section its
 * share of those reserves plus any running-time-extension disturbances, pro-rated by distance.
 * buildCharacteristicsSectionsWithReserve then spends that time in three stages, from cheapest to
 * coarsest. The characteristic sections and their behavior sections are changed in place, so every
 * stage backs up and restores the lists it probes.
 */
package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSectionCalculator;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MinEnergyRDC extends MinRunningTimeRDC{

	/**
	 * One entry per trip element; index i is the spare time of the leg arriving at element i,
	 * never negative, and index 0 is always zero.
	 */
	private Duration[] reserves;
	
	/**
	 * The reserves depend on tripSection and trainDef, so they are computed only after the parent
	 * constructor has set those fields.
	 */
	MinEnergyRDC(TrainDefinition trainDef, TripSection tripSection) {
		super(trainDef, tripSection);
		initReserves();
	}

	/**
	 * Builds a course from moving sections that each end at a standstill. Between consecutive
	 * sections it inserts a zero-distance, zero-velocity point whose duration is the dwell time,
	 * so the course carries stop times as points.
	 */
	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex,
			Duration depatureDelay) {
		depatureDelay = Duration.fromTotalSecond(0);// departure delay is ignored
		List<DiscretePoint> points = new ArrayList<>();
		// count is the number of stops between sections; a dwell point is inserted only while
		// count is positive, so none follows the last section.
		List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);
		int currentNextOPIndex = nextOPIndex;
		int count = movingSections.size() - 1;
		points.add(new DiscretePoint(Length.fromMeter(0),initialStatus.getVelocity(),Duration.fromTotalSecond(0)));
		Time startTime = initialStatus.getTime();
		Velocity vInitial = Velocity.copy(initialStatus.getVelocity());
		Duration additionalRunningTime;
		for(MovingSection movingSection: movingSections) {
			List<CharacteristicSection> characteristicSections = movingSection.
					buildCharacteristicsSectionsWithMinRunningTime(vInitial, Velocity.fromKilometerPerHour(0));
			// Additional time is only computed while the next operational point index is still
			// inside the trip; otherwise the plain minimum-running-time profile is kept.
			if(currentNextOPIndex <= tripSection.getTripElements().size() -1 ) {
				additionalRunningTime = calculateAddtionalRunningTime(currentNextOPIndex, depatureDelay, movingSection.getEdges());
				// With no positive extra time, the fastest profile is used unchanged.
				if(additionalRunningTime.getTotalMilliSecond() > 0) {
					characteristicSections = buildCharacteristicsSectionsWithReserve(movingSection, vInitial, 
							Velocity.fromKilometerPerHour(0), additionalRunningTime);
				}
			}
			// Sums the section's running time plus any dwell inserted after it.
			double ms = 0;
			for(CharacteristicSection cs: characteristicSections) {
				for(BehaviorSection bs: cs.getBehaviorSections()) {
					for(DiscretePoint point: bs.getPoints()) {
						// Zero-distance points are not appended; the course's only zero-distance
						// running point is the start point added before the loop.
						if(point.getDistance().getMeter() > 0) points.add(point);
						ms += point.getDuration().getTotalMilliSecond();
					}
				}
			}
			if(count > 0) {
				// Searches forward for the first element with a non-zero dwell, disturbances
				// included, since elements passed without stopping do not end a moving section.
				// The next section's reserve lookup then starts after that stop.
				for(int i = currentNextOPIndex; i < this.tripSection.getTripElements().size(); i++) {
					Duration dwellTime = DisturbanceGenerator.getDwellTimeWithDisturbances(
							i, tripSection, disturbanceMap);
					if(!dwellTime.isZero()) {
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0), dwellTime));
						ms += dwellTime.getTotalMilliSecond();
						currentNextOPIndex = i + 1;
						count--;
						break;
					}
				}
			}
			// Each following section starts from standstill because every section was built with a
			// target velocity of zero.
			vInitial = Velocity.fromKilometerPerHour(0);
			startTime = startTime.add(Duration.fromTotalMilliSecond(ms));
		}
		return new Course(points, validPath, initialStatus);
	}
	
	/**
	 * Walks the section's edges and finds each operational point it passes, starting from
	 * currentNextOPIndex. Each leg's reserve and disturbance is credited in proportion to the
	 * share of that leg covered here. Example: a 2000 m leg with a 60 s reserve, 500 m of it in
	 * this section, adds 15 s. The result is clamped to zero after subtracting the delay.
	 */
	private Duration calculateAddtionalRunningTime(int currentNextOPIndex, Duration depatureDelay,
			List<LinkEdge> edges) {
		double disturbanceMS = 0;
		double reserveMS = 0;
		double delayMS = 0;
		// calculate reserve time for current path (edges)
		double meter = 0;
		double lastOPMeter = 0;
		RelativePosition pos;
		// opIndex is the trip element being searched for on the edges; it advances each time its
		// point is found.
		int opIndex = currentNextOPIndex;
		InfrastructureObject op = this.tripSection.getTripElements().get(opIndex).getOperationalPoint();
		for(LinkEdge edge: edges) {
			pos = op.getPosition(edge.getLink());
			// The searched point is not on this edge, so the whole edge length counts toward the
			// distance.
			if(pos == null) {
				meter += edge.getLength().getMeter();
				continue;
			}
			// Adds only the part of the edge up to the point, so meter is the distance from the
			// section start to the point.
			meter += pos.getDistance().getMeter() - edge.getStartPosition().getDistance().getMeter();
			// from last op to current one
			if(opIndex > 0) {// skip first point
				// calculate reserve time of last OP from its departure till current position
				double untilOPMeter = meter - lastOPMeter;
				// The fraction is the part of leg (opIndex-1 → opIndex) lying between the previous
				// matched point and this one. The leg length comes from the trip section's path
				// starting at opIndex-1.
				double factor = untilOPMeter / this.tripSection.getNextPathStartFrom(opIndex - 1)
				.getLength().getMeter();
				reserveMS += this.reserves[opIndex].getTotalMilliSecond() * factor;
				disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
			}
			// Marks the point as the new reference, then adds the rest of the edge beyond it.
			lastOPMeter = meter;
			meter += edge.getEndPosition().getDistance().getMeter() - pos.getDistance().getMeter();
			opIndex++;
			// Past the last trip element there is no further leg to charge.
			if(opIndex > this.tripSection.getTripElements().size() - 1) break;
			//dwell time is set to 0, then this op does not need to be considered for path dividen ahead
			if(this.tripSection.getTripElements().get(opIndex - 1).getDwellTimespan().isZero()) {
				op = this.tripSection.getTripElements().get(opIndex).getOperationalPoint();
			}else {
				break;
			}
		}
		// consider the next op's reserve partially in current path
		if(opIndex > 0 && opIndex <= this.tripSection.getTripElements().size() - 1) {
			// Distance after the last matched point belongs to the leg starting there and is
			// charged the same proportional way.
			double factor = ( meter - lastOPMeter) /  this.tripSection.getNextPathStartFrom(opIndex - 1)
			.getLength().getMeter();
			reserveMS += this.reserves[opIndex].getTotalMilliSecond() * factor;
			disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
		}
		if(depatureDelay != null) delayMS = depatureDelay.getTotalMilliSecond();
		// The total is never negative; a delay larger than reserve plus disturbance yields zero
		// extra time.
		if(disturbanceMS + reserveMS - delayMS > 0)
			return Duration.fromTotalMilliSecond(disturbanceMS + reserveMS - delayMS);
		else 
			return Duration.fromTotalMilliSecond(0);
	}
	
	/**
	 * Returns the running-time-extension disturbance of the leg starting at startOPIndex, in
	 * milliseconds. It returns 0 when there is no disturbance map, no entry for that type, or none
	 * for that index.
	 */
	private double getDisturbanceMilliseconds(int startOPIndex) {
		if(this.disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForRunningTimeExtension = this.disturbanceMap.get(DisturbanceType.RUNNINGTIME_EXTENSION);
			if(disturbancesForRunningTimeExtension != null) {
				Disturbance disturbance = disturbancesForRunningTimeExtension.get(startOPIndex);
				if(disturbance != null)
					return disturbance.getDuration().getTotalMilliSecond();
			}
		}
		return 0;
	}
	
	/**
	 * Needs at least one trip element and a minimum-running-time array at least as long as the
	 * trip.
	 */
	private void initReserves(){
		this.reserves = new Duration[this.tripSection.getTripElements().size()];
		this.reserves[0] = Duration.fromTotalMilliSecond(0);// initial departure
		Duration[] min_runing_times = MinRunningTimeRDC.calculationMinRunningTime(this.trainDef, this.tripSection);
		min_runing_times[0] = Duration.fromTotalSecond(0);
		for(int i = 1; i < this.tripSection.getTripElements().size(); i++) {
			Duration minRunningTime = min_runing_times[i];
			// Scheduled time of leg i is its arrival at element i minus the departure from element
			// i-1.
			Duration scheduledRunningTime = this.tripSection.getTripElements().get(i).getArriveTime()
					.getDifference(this.tripSection.getTripElements().get(i - 1).getDepartureTime());
			Duration reserveTime = Duration.fromTotalMilliSecond(scheduledRunningTime.getTotalMilliSecond() - 
					minRunningTime.getTotalMilliSecond());
			// A schedule tighter than the minimum gives no reserve rather than a negative one.
			// Example: 300 s scheduled and 270 s minimum give 30 s; 320 s minimum gives 0.
			if(reserveTime.getTotalMilliSecond() < 0) this.reserves[i] = Duration.fromTotalMilliSecond(0);
			else this.reserves[i] = reserveTime;
		}
	}
	
	/**
	 * Starts from the fastest profile and spends the reserve in three stages. Each stage receives
	 * only what the previous one left. Reserve still left after the last stage is not used, so the
	 * section may finish early.
	 */
	private List<CharacteristicSection> buildCharacteristicsSectionsWithReserve(MovingSection movingSection, Velocity vInitial, Velocity vEstimatedTarget, Duration reserve) {
		double currentReserveInMS = reserve.getTotalMilliSecond();
		List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(vInitial, vEstimatedTarget);
		// Repeats the per-section velocity reduction, merging sections after each pass. It stops
		// when the remainder falls below the tolerance or a pass consumed less than the tolerance,
		// so a stalled pass cannot loop forever.
		while(currentReserveInMS >= MovingSection.TOLERANCE.getTotalMilliSecond()) {
			Duration currentReserve = adjustCSsWithFixedEntryAndExit(movingSection, characteristicSections, 
					Duration.fromTotalMilliSecond(currentReserveInMS));
			characteristicSections = movingSection.combineSections(characteristicSections);
			if(Math.abs(currentReserve.getTotalMilliSecond() - currentReserveInMS) < MovingSection.TOLERANCE.getTotalMilliSecond()) {
				currentReserveInMS = currentReserve.getTotalMilliSecond();
				break;
			}
			currentReserveInMS = currentReserve.getTotalMilliSecond();
		}
		// Second stage: lowers all sections' maximum velocity together in 1 km/h steps.
		if(currentReserveInMS >= MovingSection.TOLERANCE.getTotalMilliSecond()) {
			currentReserveInMS = adjustMaxVelocityForCSs(movingSection,characteristicSections, 
					Duration.fromTotalMilliSecond(currentReserveInMS)).getTotalMilliSecond();
		}
		// Third stage: lowers entry and exit velocities in 5 km/h steps.
		if(currentReserveInMS >= MovingSection.TOLERANCE.getTotalMilliSecond()) {
			currentReserveInMS = adjustExitAndEntryForCSs(movingSection, characteristicSections, 
					Duration.fromTotalMilliSecond(currentReserveInMS)).getTotalMilliSecond();
		}
		return characteristicSections;
	}
	
	/**
	 * Applies at most one candidate per characteristic section, taking candidates by descending
	 * energy saved per key and then by descending extra time. A candidate is taken only if the
	 * remaining reserve covers its extra time. Returns what is left; an empty candidate map
	 * returns the reserve unchanged, which makes the caller's loop stop.
	 */
	private Duration adjustCSsWithFixedEntryAndExit(MovingSection movingSection, 
			List<CharacteristicSection> characteristicSections, Duration reserve) {
		TreeMap<Double, TreeMap<Duration,EnergySavingLog>> esMap = buildEnergySavingMap(movingSection, characteristicSections, reserve);
		if(esMap.size() == 0) return reserve;
		Set<Integer> indexOfProcessedCSSet = new HashSet<>();
		double currentReserveInMS = reserve.getTotalMilliSecond();
		for(Map.Entry<Double, TreeMap<Duration, EnergySavingLog>> esEntry: esMap.entrySet()) {
			for(EnergySavingLog es: esEntry.getValue().values()) {
				// Each candidate measures its extra time against the section's original profile,
				// not cumulatively, so a second candidate for the same section would double-count
				// time.
				if(!indexOfProcessedCSSet.contains(es.getIndexOfCharacteristicSection())) {
					// order in descending mode to prioritise the characteristic sections with more saving energy
					if(currentReserveInMS >= es.getDeltaT().getTotalMilliSecond()) {
						// Rebuilds the section at the chosen maximum velocity, replacing its
						// behavior sections in place.
						movingSection.buildBehaviorSections(
								characteristicSections.get(es.getIndexOfCharacteristicSection()), 
								es.getvMax(), reserve);
						currentReserveInMS -= es.getDeltaT().getTotalMilliSecond();
						indexOfProcessedCSSet.add(es.getIndexOfCharacteristicSection());
					}
				}
			}
		}
		return Duration.fromTotalMilliSecond(currentReserveInMS);
	}
	
	/**
	 * Collects candidate reductions for every section without keeping them. Each section's
	 * behavior sections are rebuilt while probing and then restored from a copy of the list.
	 */
	private TreeMap<Double, TreeMap<Duration,EnergySavingLog>> buildEnergySavingMap(MovingSection movingSection, 
			List<CharacteristicSection> characteristicSections, Duration reserve) {
		// Reverse order puts the highest key first, so adjustCSsWithFixedEntryAndExit sees the
		// best candidates first.
		TreeMap<Double, TreeMap<Duration,EnergySavingLog>> esMap = new TreeMap<>(Collections.reverseOrder());
		for(int i = 0; i < characteristicSections.size(); i++){
			CharacteristicSection cs = characteristicSections.get(i);
			ArrayList<BehaviorSection> bsBackup = new ArrayList<>();
			bsBackup.addAll(cs.getBehaviorSections());
			// maximal velocity must be larger than entry and exit velocities
			double currentMaxMpS = cs.getMaxVelocity(this.trainDef.getMaxVelocity()).getMeterPerSecond();
			if(currentMaxMpS > cs.getEntryVelocity().getMeterPerSecond() && 
					currentMaxMpS > cs.getExitVelocity().getMeterPerSecond()) {
				// Only sections that peak above both entry and exit speed can be slowed without
				// changing their ends.
				reduceCSByEnergyChanging(movingSection, cs, esMap, reserve, i);
			}
			cs.setBehaviorSections(bsBackup);// recover original behavior sections
		}
		return esMap;
	}
	
	/**
	 * Steps the maximum velocity down by CharacteristicSectionCalculator.deltaV until it reaches
	 * the higher of entry and exit speed. It rebuilds the section at each step and records each
	 * step that saves energy within the reserve. Energy and time are compared against the values
	 * taken before the first step.
	 */
	private void reduceCSByEnergyChanging(MovingSection movingSection, CharacteristicSection cs, 
			TreeMap<Double, TreeMap<Duration, EnergySavingLog>> esMap, Duration reserve, int i) {
		// maximal velocity must be larger than entry and exit velocities, which is ensured by method buildEnergySavingMap
		boolean canReduce = true;
		double currentMaxMpS = cs.getMaxVelocity(this.trainDef.getMaxVelocity()).getMeterPerSecond();
		Duration currentRunningTime = cs.getRunningTime();
		Energy currentEnergy = cs.getEnergy(this.trainDef);
		while(canReduce) {
			// The final step is clamped to max(entry, exit), so the floor itself is also tried
			// once. A floor of zero ends the probing because both ends are at standstill.
			currentMaxMpS -= CharacteristicSectionCalculator.deltaV.getMeterPerSecond();
			// maximal velocity must be larger than entry and exit velocities
			canReduce = currentMaxMpS > cs.getEntryVelocity().getMeterPerSecond() 
					&& currentMaxMpS > cs.getExitVelocity().getMeterPerSecond();
			if(!canReduce) {
				// force adjust to the max one of enter or exit
				currentMaxMpS = Math.max(cs.getEntryVelocity().getMeterPerSecond(), 
						cs.getExitVelocity().getMeterPerSecond());
			}
			// in this case, there is no energy consumption
			if(Math.abs(currentMaxMpS) < 0.000001) break; 
			movingSection.buildBehaviorSections(cs, Velocity.fromMeterPerSecond(currentMaxMpS), reserve);
			// savedJoules is energy before minus after. savedMS is the extra running time the
			// slower profile needs, despite its name.
			double savedJoules = currentEnergy.getJoules() - cs.getEnergy(this.trainDef).getJoules();
				double savedMS = cs.getRunningTime().getTotalMilliSecond()
						- currentRunningTime.getTotalMilliSecond();
				// A step that costs more energy is not recorded, but lower velocities are still
				// tried.
				if(savedJoules < 0) continue;
				// Once one step alone needs more than the whole reserve, probing of this section
				// ends.
				if(savedMS > reserve.getTotalMilliSecond()) {
					break;// do not reduce the characteristic section beyond reserve
				}else {
					EnergySavingLog es = new EnergySavingLog(Velocity.fromMeterPerSecond(currentMaxMpS), 
						Duration.fromTotalMilliSecond(savedMS),
						Energy.fromJoules(savedJoules < 0 ? 0 : savedJoules), i);
					// Only steps that add time are stored. An equal key and equal extra time
					// replace the earlier entry in the inner map.
					if(es.getDeltaT().getTotalMilliSecond() > 0){
						TreeMap<Duration, EnergySavingLog> durationMap = esMap.get(es.getJoulesPerSecond());
						if(durationMap == null) {
							durationMap = new TreeMap<>(Collections.reverseOrder());
							esMap.put(es.getJoulesPerSecond(), durationMap);
						}
						durationMap.put(es.getDeltaT(), es);
					}
				}
		}
	}
	
	/**
	 * Lowers every section's maximum velocity by 1 km/h per pass, never below max(entry, exit).
	 * Each pass that fits in the remaining reserve is kept. Example: with 20 s, passes adding 8 s
	 * and 9 s are kept. A third pass adding 7 s exceeds the 3 s left and is undone, so 3 s is
	 * returned.
	 */
	private Duration adjustMaxVelocityForCSs(MovingSection movingSection, 
			List<CharacteristicSection> characteristicSections, Duration reserve) {
		double stepKMH = 1;
		double currentReserveMS = reserve.getTotalMilliSecond();
		while(currentReserveMS > 0) {
			// backup maximal velocities and behavior sections in case of unnecessary reducing
			Velocity[] backupMaxVs = new Velocity[characteristicSections.size()];
			ArrayList<ArrayList<BehaviorSection>> bsBackups = new ArrayList<>();
			// Filled backwards with add(0, …) so backup index i still matches section i.
			for(int i = characteristicSections.size() - 1; i >= 0; i--) {
				CharacteristicSection cs = characteristicSections.get(i);
				backupMaxVs[i] = Velocity.copy(cs.getMaxVelocity(trainDef.getMaxVelocity()));
				ArrayList<BehaviorSection> bsBackup = new ArrayList<>();
				bsBackup.addAll(cs.getBehaviorSections());	
				bsBackups.add(0, bsBackup);
			}
			double savedMS = 0;
			for(int i = 0; i < characteristicSections.size(); i++) {
				CharacteristicSection cs = characteristicSections.get(i);	
				Duration currentRunningTime = cs.getRunningTime();
				double minKMH = Double.max(cs.getEntryVelocity().getKilometerPerHour(), 
						cs.getExitVelocity().getKilometerPerHour());
				// A section already at its floor is skipped and adds no time.
				if(backupMaxVs[i].getKilometerPerHour() <= minKMH) continue;
				double currentMaxKMH = backupMaxVs[i].getKilometerPerHour() - stepKMH; 
				if(currentMaxKMH < minKMH) currentMaxKMH = minKMH;
				movingSection.buildBehaviorSections(cs, Velocity.fromKilometerPerHour(currentMaxKMH), reserve);
				savedMS += cs.getRunningTime().getTotalMilliSecond() - currentRunningTime.getTotalMilliSecond();
			}
			// Overshooting the reserve or a pass gaining nothing restores the behavior sections
			// from before the pass and ends the stage; zero gain would otherwise loop forever.
			if(currentReserveMS < savedMS|| savedMS == 0) {
				for(int i = 0; i < characteristicSections.size(); i++) {
					CharacteristicSection cs = characteristicSections.get(i);				
					cs.setBehaviorSections(bsBackups.get(i));
				}
				break;
			}else {
				currentReserveMS -= savedMS;
			}
		}
		return Duration.fromTotalMilliSecond(currentReserveMS);
	}
	
	/**
	 * Lowers entry and exit velocities toward a shared benchmark in 5 km/h steps. It rebuilds each
	 * section at its previous maximum velocity and keeps a pass only if its extra time fits in the
	 * reserve. Sections standing still at both ends are never changed.
	 */
	private Duration adjustExitAndEntryForCSs(MovingSection movingSection, 
			List<CharacteristicSection> characteristicSections, Duration reserve) {
		double stepKMH = 5;// step for reducing entry/exit velocities
		double currentReserveMS = reserve.getTotalMilliSecond();
		while(currentReserveMS > 0) {// run until no reserve left
			// calculate the benchmark with the minimal value which must be larger than minimal value of entry/exit velocity of each cs, but smaller than its maximal one
			// then all the entry/exit velocities of the cs must sync to the benchmark except cs has the entry and exit as 0 or 
			// the entry/exit is lower than the benchmark
			double benchmackKMH = 1;
			// Example: sections (entry 80, exit 60) and (entry 60, exit 0) give benchmark max(60,
			// 0) = 60. No section's higher end is below 60, so it drops to 55. The first becomes
			// 75/55 and the second 55/0.
			boolean existsCSWithLowerKMH = false;
			for(CharacteristicSection cs: characteristicSections) {
				double minEntryExitKMH = Double.min(cs.getEntryVelocity().getKilometerPerHour(), 
						cs.getExitVelocity().getKilometerPerHour());
				double maxEntryExitKMH = Double.max(cs.getEntryVelocity().getKilometerPerHour(), 
						cs.getExitVelocity().getKilometerPerHour());
				benchmackKMH = Double.max(minEntryExitKMH, benchmackKMH);
				if(maxEntryExitKMH < benchmackKMH) existsCSWithLowerKMH = true;// a character section with entry/exit lower than benchmark
			}
			// Lowering the benchmark only when every section's higher end is at or above it keeps
			// each reduction from falling below its own slower end.
			if(!existsCSWithLowerKMH && benchmackKMH > stepKMH) benchmackKMH -= stepKMH;// essential to secure every cs has its entry/exit higher than benchmark
			// backup entry, exit and maximal velocities and behavior sections etc in case of unnecessary reducing
			Velocity[] backupEntryVs = new Velocity[characteristicSections.size()];
			Velocity[] backupExitVs = new Velocity[characteristicSections.size()];
			Velocity[] backupMaxVs = new Velocity[characteristicSections.size()];
			ArrayList<ArrayList<BehaviorSection>> bsBackups = new ArrayList<>();
			for(int i = characteristicSections.size() - 1; i >= 0; i--) {
				CharacteristicSection cs = characteristicSections.get(i);
				backupEntryVs[i] = Velocity.copy(cs.getEntryVelocity());
				backupExitVs[i] = Velocity.copy(cs.getExitVelocity());
				backupMaxVs[i] = Velocity.copy(cs.getMaxVelocity(trainDef.getMaxVelocity()));
				ArrayList<BehaviorSection> bsBackup = new ArrayList<>();
				bsBackup.addAll(cs.getBehaviorSections());	
				bsBackups.add(0, bsBackup);
				// Sections with zero entry and exit are backed up but skipped, so rollback still
				// covers them.
				if(cs.getEntryVelocity().getKilometerPerHour() == 0 && cs.getExitVelocity().getKilometerPerHour() == 0) {
					continue;// move to next
				}
				// An end speed is reduced by a full step while it stays above the benchmark;
				// otherwise it is set to the benchmark if it is higher. It is never raised.
				if(cs.getExitVelocity().getKilometerPerHour() > stepKMH) {// balance the exitV to match the benchmark
					double newKMH = cs.getExitVelocity().getKilometerPerHour() - stepKMH;
					if(newKMH > benchmackKMH)cs.setExitVelocity(Velocity.fromKilometerPerHour(newKMH));
					else if(cs.getExitVelocity().getKilometerPerHour() > benchmackKMH) 
						cs.setExitVelocity(Velocity.fromKilometerPerHour(benchmackKMH));
				}
				if(cs.getEntryVelocity().getKilometerPerHour() > stepKMH) {// balance the entryV to match the benchmark
					double newKMH = cs.getEntryVelocity().getKilometerPerHour() - stepKMH;
					if(newKMH > benchmackKMH) cs.setEntryVelocity(Velocity.fromKilometerPerHour(newKMH));
					else if(cs.getEntryVelocity().getKilometerPerHour() > benchmackKMH) 
						cs.setEntryVelocity(Velocity.fromKilometerPerHour(benchmackKMH));
				}
			}
			double savedMS = 0;
			for(int i = 0; i < characteristicSections.size(); i++) {
				CharacteristicSection cs = characteristicSections.get(i);
				// a cs with 0 entry and exit is kept unchanged
				if(cs.getEntryVelocity().getKilometerPerHour() == 0 && cs.getExitVelocity().getKilometerPerHour() == 0) {
					continue;// move to next
				}
				Duration currentRunningTime = cs.getRunningTime();				
				// The rebuild keeps the maximum velocity read before this pass, so only the
				// changed ends affect the running time.
				movingSection.buildBehaviorSections(cs, backupMaxVs[i], reserve);
				savedMS += cs.getRunningTime().getTotalMilliSecond() - currentRunningTime.getTotalMilliSecond();
			}
			// On overshoot or no gain, behavior sections and both end velocities are restored from
			// the backups and the stage ends with the reserve still unused.
			if(currentReserveMS < savedMS || savedMS <= 0) {
				for(int i = 0; i < characteristicSections.size(); i++) {
					CharacteristicSection cs = characteristicSections.get(i);				
					cs.setBehaviorSections(bsBackups.get(i));
					cs.setEntryVelocity(backupEntryVs[i]);
					cs.setExitVelocity(backupExitVs[i]);
				}
				break;// unable to find appropriate entry, exit velocities, so exit the process
			}else {
				currentReserveMS -= savedMS;
			}
		}
		return Duration.fromTotalMilliSecond(currentReserveMS);
	}

}
