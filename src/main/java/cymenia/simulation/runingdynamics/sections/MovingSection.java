/*
 * Turns a run over a list of link edges into characteristic sections, each grouping consecutive
 * edge pieces with the same speed cap. It then fixes each section's entry and exit velocities and
 * fills the section with acceleration, cruising, coasting and braking behaviors.
 * buildCharacteristicsSectionsWithMinRunningTime drives the work in order: group the edges, run a
 * backward braking pass, run a forward acceleration pass, then build behaviors per section. The
 * forward pass depends on the exit velocities the backward pass writes for every section.
 * combineSections can later merge neighbouring sections that keep the same cap and are entered at
 * that cap.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Holds one train definition and its edge list; every velocity cap here is the lower of the track
 * limit and the train's maximum velocity.
 */
public class MovingSection {
	
	private TrainDefinition trainDef;
	private List<LinkEdge> edges;
	
	public static MovingSection getInstance(List<LinkEdge> edges, TrainDefinition trainDef) {
		return new MovingSection(edges, trainDef);
	}
	
	private MovingSection(List<LinkEdge> edges, TrainDefinition trainDef) {
		this.edges = edges;
		this.trainDef = trainDef;
	}
	
	/**
	 * Sums the meters of every edge, including zero-length ones; an empty list gives zero.
	 */
	public Length getLength() {
		double meter = 0;
		for(LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}
	
	public final List<LinkEdge> getEdges() {
		return edges;
	}

	/**
	 * Returns sections whose velocities are as high as braking and acceleration allow; reserve is
	 * passed as null, so no coasting is built here.
	 */
	public List<CharacteristicSection> buildCharacteristicsSectionsWithMinRunningTime(Velocity vInitial, Velocity vEstimatedTarget){
		// Initialization
		List<CharacteristicSection> characteristicSections = createCharacteristicsSections(edges);
		
		// Build Characteristics by edge without behavior
		if(characteristicSections.size() == 0) {
			return characteristicSections;
		}
		// The first section's entry must be set here, because the backward pass only writes entry
		// velocities for sections after the first.
		characteristicSections.get(0).setEntryVelocity(vInitial);
		backwardsSettingVelocity(characteristicSections, vEstimatedTarget);
		forwardsSettingVelocity(characteristicSections, vInitial);
		for(CharacteristicSection characteristicSection : characteristicSections) {
			buildBehaviorSections(characteristicSection, characteristicSection.getMaxVelocity(trainDef.getMaxVelocity()), null);
		}
		return characteristicSections;
	}
	
	/**
	 * Skips zero-length edges, splits the rest by geometry and caps each piece's end limit at the
	 * train maximum. Consecutive pieces whose caps differ by at most 1e-06 m/s join one section.
	 * For example, pieces limited to 80, 80 and 60 km/h with a 70 km/h train give caps 70, 70 and
	 * 60, so two sections: the first two pieces at 70, the last at 60.
	 */
	private List<CharacteristicSection> createCharacteristicsSections(List<LinkEdge> edges) {
		// 윈래 Edge들을 경삿 및 곡선과 상관 없이 속도만으로 Section화
		List<CharacteristicSection> characteristicSections = new ArrayList<CharacteristicSection>();
		double trainMaxMpS = trainDef.getMaxVelocity().getMeterPerSecond();
		// Starting at -1 forces the first piece to open a new group.
		double currentMaxMpS = -1; 
		List<LinkEdge> currentEdges = null;
		for(LinkEdge originalEdge : edges) {
			if(originalEdge.getLength().getMeter() == 0) { continue; }
			for(LinkEdge edge : originalEdge.splitByGeometry()) {
				double mPs = Math.min(trainMaxMpS, edge.getMaxVelocityAtEnd().getMeterPerSecond());
				if(Math.abs(mPs - currentMaxMpS) > 1e-06) {
					// Velocity 차이가 있으면 새로운 CharacteristicSection 생성
					if(currentEdges != null) {
						CharacteristicSection cs = new CharacteristicSection(currentEdges, Velocity.fromMeterPerSecond(currentMaxMpS));
						characteristicSections.add(cs);
					}
					currentEdges = new ArrayList<LinkEdge>();
					currentEdges.add(edge);
					currentMaxMpS = mPs;
				} else {
					currentEdges.add(edge);
				}
			}
		}
		// 마지막 옮고기 추가
		if(currentEdges != null) {
			CharacteristicSection cs = new CharacteristicSection(currentEdges, Velocity.fromMeterPerSecond(currentMaxMpS));
			characteristicSections.add(cs);
		}
		
		return characteristicSections;
	}
	
	/**
	 * Walks from the last section to the first. A section brakes if it is the last one or its cap
	 * exceeds the next section's cap. If braking from the cap to the exit does not fit in the
	 * section, its entry is lowered to the highest speed that can still brake in time. That value
	 * is capped by the previous section's limit and also written as the previous section's exit.
	 * For example, if braking 80 to 40 km/h needs 300 m but the section is 200 m, entry drops
	 * below 80.
	 */
	private void backwardsSettingVelocity(List<CharacteristicSection> characteristicSections, Velocity vEstimatedTarget) {
		// 최종 착발역에서의 속도 정보를 기반으로 감속해야 하는 지점을 표기하고, 착발 속도를 구함 
		for(int i = characteristicSections.size()-1; i >= 0; i--) {
			boolean isBrakingSection = false; // 감속 구간인지 아닌지 여부 구분을 위한 보조변수
			Velocity vMax = characteristicSections.get(i).getMaxVelocity(trainDef.getMaxVelocity());
			// 다음구간보다 현재구간 속도가 더 빠른 구간의 경우 브레이킹 구간
			if(i == (characteristicSections.size()-1)) { isBrakingSection = true; }
			else if(vMax.getKilometerPerHour() > characteristicSections.get(i+1).getMaxVelocity(trainDef.getMaxVelocity()).getKilometerPerHour()) {
				isBrakingSection = true;
			}
			// Exit 속도 설정
			Velocity vExit = characteristicSections.get(i).getExitVelocity();
			if(!isBrakingSection) {
				// 브레이킹 구간이 아닌 경우엔 그냥 지나가면서 exit 속도 결정
				if(vExit == null) {
					vExit = Velocity.copy(vMax);
				}
			} // 브레이킹 구간인경우 브레이킹 발생하는 구간인지 확인. 
			else {
				// An exit may already be set by the previous iteration, when the following section
				// pushed its lowered entry back into this one.
				if(vExit == null) {
					vExit = (i == characteristicSections.size()-1) ? Velocity.copy(vEstimatedTarget) : Velocity.copy(characteristicSections.get(i+1).getMaxVelocity(trainDef.getMaxVelocity()));
				}
				// Braking의 경우 Exit에서 Entry 까지 브레이킹시켜 올라오면서(역방향 계산 및 차량 Cancel 성능 계산) 거리가 넘는 경우 또는 전역의 Exit 까지의 거리를 넘는 경우 Entry 속도를 재설정.
				// 정상적으로 된 경우 설정된 속도 입력
				List<DiscretePoint> brakingPoints = CharacteristicSectionCalculator.calculateBrakingCurve(vMax, vExit, trainDef);
				Length brakingDistance = DiscretePoint.getTotalLength(brakingPoints);
				if(brakingDistance.getMeter() <= characteristicSections.get(i).getLength().getMeter()) {
					// 정상 브레이킹 라인 도달
					if(i > 0) {
						characteristicSections.get(i).setEntryVelocity(Velocity.copy(vMax));
					}
				} else {
					// 감속에 필요한 브레이킹 라인 이탈 = 최대 속도로 달리다가 감속 안되는 케이스
					Velocity vEntry = CharacteristicSectionCalculator.calculateMaxAllowedStartVelocity(vExit, characteristicSections.get(i).getLength(), trainDef);
					if(i > 0) {
						characteristicSections.get(i).setEntryVelocity(vEntry);
						// 계산으로 뽑힌 값이 이전 구간보다 빠르면 이전 구간 Max로 변경
						if(vEntry.getKilometerPerHour() > characteristicSections.get(i-1).getMaxVelocity(trainDef.getMaxVelocity()).getKilometerPerHour()) {
							vEntry = Velocity.copy(characteristicSections.get(i-1).getMaxVelocity(trainDef.getMaxVelocity()));
							characteristicSections.get(i).setEntryVelocity(vEntry);
						}
						characteristicSections.get(i-1).setExitVelocity(Velocity.copy(vEntry));
					}				
				}
			}
			// Every section gets a non-null exit here, which the forward pass relies on.
			characteristicSections.get(i).setExitVelocity(vExit);
		}
	}
	
	/**
	 * Walks from first to last, correcting exits that cannot be reached from the actual entry. If
	 * the train accelerates, the exit is replaced when the curve stops short of it or needs more
	 * than the section length. If the train brakes, it is replaced when braking needs more length.
	 * Each exit then caps the next section's entry. The caller ignores the returned last exit; the
	 * list must be non-empty.
	 */
	private Velocity forwardsSettingVelocity(List<CharacteristicSection> characteristicSections, Velocity vInitial) {
		for(int i = 0; i < characteristicSections.size(); i++) {
			Velocity vEntry = (i == 0) ? vInitial : characteristicSections.get(i).getEntryVelocity();
			Velocity vExit = characteristicSections.get(i).getExitVelocity();
			if(vExit.getMeterPerSecond() > vEntry.getMeterPerSecond()) {
				List<DiscretePoint> accelerationPoints = CharacteristicSectionCalculator.calculateAccelerationCurve(vEntry, vExit, trainDef);
				Length accelerationDistance = DiscretePoint.getTotalLength(accelerationPoints);
				// The curve's last point differing from the target means the acceleration stopped
				// short of it.
				if(!(accelerationPoints.get(accelerationPoints.size()-1).getVelocity().equals(vExit)) || accelerationDistance.getMeter() > characteristicSections.get(i).getLength().getMeter()) {
					vExit = CharacteristicSectionCalculator.calculateEndVelocity(vEntry, characteristicSections.get(i).getLength(), trainDef, false);
					characteristicSections.get(i).setExitVelocity(vExit);
				}
			}
			// Checked after the acceleration step, so a lowered exit is compared against the entry
			// again.
			if(vExit.getMeterPerSecond() < vEntry.getMeterPerSecond()) { // 감속이 일어나는 경우
				List<DiscretePoint> brakingPoints = CharacteristicSectionCalculator.calculateBrakingCurve(vEntry, vExit, trainDef);
				Length brakingDistance = DiscretePoint.getTotalLength(brakingPoints);
				if(brakingDistance.getMeter() > characteristicSections.get(i).getLength().getMeter()) {
					vExit = CharacteristicSectionCalculator.calculateEndVelocity(vEntry, characteristicSections.get(i).getLength(), trainDef, true);
					characteristicSections.get(i).setExitVelocity(vExit);
				}
			}
			// Entry 속도 입력
			if(i < characteristicSections.size()-1) {
				// The next entry is only ever lowered to this exit, never raised, so braking
				// limits from the backward pass survive.
				if(characteristicSections.get(i+1).getEntryVelocity() != null) {
					if(characteristicSections.get(i+1).getEntryVelocity().getKilometerPerHour() > vExit.getKilometerPerHour()) {
						characteristicSections.get(i+1).setEntryVelocity(Velocity.copy(vExit));
					}
				} else {
					characteristicSections.get(i+1).setEntryVelocity(Velocity.copy(vExit));
				}
			}
		}
		return characteristicSections.get(characteristicSections.size()-1).getExitVelocity();
	}
	
	/**
	 * Merges a section into the current run when its cap equals the run's cap and it is entered at
	 * that cap. The run keeps the first member's entry and the last member's exit. Behaviors are
	 * concatenated in order. For example, A (cap 70, entry 50), B (cap 70, entry 70) and C (cap
	 * 60) become [A+B] and [C]. The input must be non-empty.
	 */
	public List<CharacteristicSection> combineSections(List<CharacteristicSection> characteristicSections){
		// forwards 와 backwards 계산을 통해 속도 지정이 완료된 Section 합치기
		List<CharacteristicSection> newSections = new ArrayList<CharacteristicSection>();
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		List<BehaviorSection> behaviors = new ArrayList<BehaviorSection>();
		edges.addAll(characteristicSections.get(0).getEdges());
		behaviors.addAll(characteristicSections.get(0).getBehaviorSections());
		Velocity entry = characteristicSections.get(0).getEntryVelocity();
		Velocity maxVelocity = characteristicSections.get(0).getMaxVelocity(trainDef.getMaxVelocity());
		for(int i = 1; i < characteristicSections.size(); i++) {
			CharacteristicSection cs = characteristicSections.get(i);
			if(cs.getMaxVelocity(trainDef.getMaxVelocity()).equals(maxVelocity) && cs.getMaxVelocity(trainDef.getMaxVelocity()).equals(cs.getEntryVelocity())) {
				edges.addAll(cs.getEdges());
				behaviors.addAll(cs.getBehaviorSections());
			} else {
				CharacteristicSection newCS = new CharacteristicSection(edges, maxVelocity);
				newCS.setEntryVelocity(Velocity.copy(entry));
				newCS.setExitVelocity(Velocity.copy(characteristicSections.get(i-1).getExitVelocity()));
				newCS.addBehaviorSections(behaviors);
				newSections.add(newCS);
				// 합쳐지지 않았다면 다시 새로운거 만들기 시작함
				edges = new ArrayList<LinkEdge>(); edges.addAll(cs.getEdges());
				behaviors = new ArrayList<BehaviorSection>(); behaviors.addAll(cs.getBehaviorSections());
				entry = cs.getEntryVelocity();
				maxVelocity = cs.getMaxVelocity(trainDef.getMaxVelocity());
			}
		}
		// 최종 버전 만들기
		CharacteristicSection newCS = new CharacteristicSection(edges, maxVelocity);
		newCS.setEntryVelocity(Velocity.copy(entry));
		newCS.setExitVelocity(Velocity.copy(characteristicSections.get(characteristicSections.size()-1).getExitVelocity()));
		newCS.addBehaviorSections(behaviors);
		newSections.add(newCS);
		return newSections;
	}
	
	/**
	 * Uses the section's own entry and exit velocities as the bounds.
	 */
	public void buildBehaviorSections(CharacteristicSection characteristicSection, Velocity vMax, Duration reserve) {
		buildBehaviorSections(characteristicSection, characteristicSection.getEntryVelocity(), characteristicSection.getExitVelocity(), vMax, reserve);
	}
	
	// Acceleration, Cruising, Coasting, Braking 구간을 만들어 줌. 
	public void buildBehaviorSections(CharacteristicSection characteristicSection, Velocity vEntry, Velocity vExit, Velocity vMax, Duration reserve) {
		if(characteristicSection.getLength().getMeter() == 0) {
			return;
		}
		// Clearing first makes repeated calls replace the behaviors instead of adding to them.
		characteristicSection.clear();
		double currentMpS = vMax.getMeterPerSecond(); // Section의 Max 속도에서 시작해서 deltaV 씩 감소시키며 구간을 찾음
		
		while(currentMpS >= vEntry.getMeterPerSecond() || currentMpS >= vExit.getMeterPerSecond()) { // 세가지 구간이 같이 나올 수 없는 Section에서 한번도 Loop을 못돌고 끝나는 것을 방지하기 위한 부등호.
			// Acceleration 구간 생성
			List<DiscretePoint> aPoints = null;
			List<DiscretePoint> bPoints = null;
			double aMeter = 0;
			double bMeter = 0;
			if(currentMpS > vEntry.getMeterPerSecond()) { // currentMpS > vEntry 인 경우 Acceleration 구간이 존재하므로 일단 만들어 보는 부분.
				aPoints = CharacteristicSectionCalculator.calculateAccelerationCurve(vEntry, Velocity.fromMeterPerSecond(currentMpS), trainDef);
				// A null curve means the peak cannot be reached from the entry, so a lower peak is
				// tried.
				if(aPoints == null) {
					// 가속 곡선을 만들 수 없으면 속도를 낮춰 다시 시도, 속도의 막다른길에 도달하면 끝
					if(isReachToMinimumAllowedVelocity(currentMpS, vEntry, vExit)) { return; }
					currentMpS = updateCurrentMpS(currentMpS, vEntry, vExit);
					continue;
				}
				// If acceleration ends below the requested peak, braking must start from the speed
				// actually reached.
				if(aPoints.get(aPoints.size()-1).getVelocity().getMeterPerSecond() < currentMpS) {
					currentMpS = aPoints.get(aPoints.size()-1).getVelocity().getMeterPerSecond();
				}
				// Acceleration 구간 Meter 계산
				aMeter = DiscretePoint.getTotalLength(aPoints).getMeter();
			}
			// Braking 구간 생성
			if(currentMpS > vExit.getMeterPerSecond()) {	
				bPoints = CharacteristicSectionCalculator.calculateBrakingCurve(Velocity.fromMeterPerSecond(currentMpS), vExit, trainDef);
				// Braking 구간 Meter 계산
				bMeter = DiscretePoint.getTotalLength(bPoints).getMeter();
			}
			// 남은 길이가 Cruising 구간, 음수이면 Cruising 구간이 존재할 수 없음
			double cruisingMeter = characteristicSection.getLength().getMeter() - aMeter - bMeter;
			// Snapping near-zero values to zero keeps rounding from rejecting a peak that just
			// fits.
			if(Math.abs(cruisingMeter) < 1e-06) { cruisingMeter = 0; }
			if(cruisingMeter >= 0) {
				setBehaviorSections(characteristicSection, aPoints, bPoints, cruisingMeter, currentMpS, reserve);
				return;
			} else { // 속도를 낮춰 다시 시도
				if(isReachToMinimumAllowedVelocity(currentMpS, vEntry, vExit)) { return; }
				currentMpS = updateCurrentMpS(currentMpS, vEntry, vExit);
			}
		}
	}
	
	/**
	 * Exact double comparison works because updateCurrentMpS assigns exactly these values when
	 * clamping.
	 */
	private boolean isReachToMinimumAllowedVelocity(double currentMpS, Velocity vEntry, Velocity vExit) {
		if((currentMpS == vEntry.getMeterPerSecond()) || (currentMpS == vExit.getMeterPerSecond()) || (currentMpS == CharacteristicSectionCalculator.minV.getMeterPerSecond())) { return true; }
		return false;
	}
	
	/**
	 * Lowers the peak by one deltaV step but never below the larger of entry and exit. For
	 * example, with entry 10 and exit 15 m/s, a step from 15.5 that lands below 15 is clamped to
	 * 15, and the next check then stops the search. A result near zero becomes minV, so later
	 * divisions by the cruising speed have a non-zero divisor.
	 */
	private double updateCurrentMpS(double mPs, Velocity vEntry, Velocity vExit) {
		double currentMpS = mPs;
		currentMpS -= CharacteristicSectionCalculator.deltaV.getMeterPerSecond();
		if(currentMpS < vEntry.getMeterPerSecond() || currentMpS < vExit.getMeterPerSecond()) {
			currentMpS = Math.max(vEntry.getMeterPerSecond(), vExit.getMeterPerSecond());
		}
		if(Math.abs(currentMpS) < 1e-06) {
			currentMpS = CharacteristicSectionCalculator.minV.getMeterPerSecond();
		}
		return currentMpS;
	}
	
	/**
	 * Builds cruising from a zero-distance start point and an end point at the cruising length,
	 * whose duration is length divided by speed. Behaviors are added in the order acceleration,
	 * cruising, coasting, braking.
	 */
	private void setBehaviorSections(CharacteristicSection characteristicSection, List<DiscretePoint> aPoints, List<DiscretePoint> bPoints, double cruisingMeter, double currentMpS, Duration reserve) {
		BehaviorSection acceleration = null;
		BehaviorSection cruising = null;
		BehaviorSection coasting = null;
		BehaviorSection braking = null;

		List<DiscretePoint> cruisingPoints = new ArrayList<DiscretePoint>();
		if(aPoints != null) {
			acceleration = new BehaviorSection(BehaviorPhase.ACCELERATION, aPoints);
			// Cruising starts at the speed the acceleration curve actually reached.
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(0), aPoints.get(aPoints.size()-1).getVelocity(), Duration.fromTotalMilliSecond(0)));
		} else {
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(currentMpS), Duration.fromTotalMilliSecond(0)));
		}
		if(bPoints != null) {
			
			// Coasting이 추가되는 영역
			if(reserve != null) {
				double accelerationMS = 0;
				if(aPoints != null) {
					accelerationMS = DiscretePoint.getTotalDuration(aPoints).getTotalMilliSecond();
				}
				coasting = buildCoastingCurve(bPoints, Length.fromMeter(cruisingMeter), accelerationMS, reserve);
				if(coasting != null) {
					// 존재하는 Coasting의 vEnd(bPoints 에서 탐색)와 coasting의 vEntry(coasting구간 생성당시 지정함)를 기반으로 Braking 구간 생성
					double coastBMeter = 0;
					// Finds the braking point whose velocity equals the coasting end velocity,
					// summing braking distance up to it. Those points are dropped, and a
					// zero-distance point at the coasting end velocity is put first, so braking
					// resumes where coasting stops. Cruising then gains the dropped braking
					// distance and loses the coasting length. For example, 500 m of cruising, 300
					// m dropped and 600 m of coasting leave 200 m.
					for(int i = 0; i < bPoints.size(); i++) {
						coastBMeter += bPoints.get(i).getDistance().getMeter();
						if(bPoints.get(i).getVelocity().equals(coasting.getEndVelocity())) {
							bPoints.subList(0, i+1).clear(); // 0~i 까지 클리어
							if(bPoints.size() > 0) { // 클리어 해주고 있는 포인트가 있으면 첫번째에 Braking 포인트 지정
								bPoints.add(0, new DiscretePoint(Length.fromMeter(0), coasting.getEndVelocity(), Duration.fromTotalMilliSecond(0)));
							}
							braking = new BehaviorSection(BehaviorPhase.BRAKING, bPoints);
							cruisingMeter = cruisingMeter + coastBMeter - coasting.getLength().getMeter();
							cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter), coasting.getStartVelocity(), 
									Duration.fromTotalSecond(cruisingMeter/coasting.getStartVelocity().getMeterPerSecond())));
							cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
							break;
						}
					}
				}
			}
			// Coasting 없이 Braking 구간 생성
			if(braking == null && cruising == null) {
				braking = new BehaviorSection(BehaviorPhase.BRAKING, bPoints);
				cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter), 
						bPoints.get(0).getVelocity(), 
						Duration.fromTotalSecond(cruisingMeter/bPoints.get(0).getVelocity().getMeterPerSecond())));
				cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
				// Discards a coasting section that found no matching braking point, so it is not
				// added alongside plain braking.
				coasting = null; // 초기화
			}
		} else {
			// Without braking the train cruises at the peak to the section end, for example 400 m
			// at 20 m/s takes 20 s.
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter), 
					Velocity.fromMeterPerSecond(currentMpS), 
					Duration.fromTotalSecond(cruisingMeter/currentMpS)));
			cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
		}
			
		if(acceleration != null) { characteristicSection.addBehaviorSection(acceleration); }
		if(cruising != null) { characteristicSection.addBehaviorSection(cruising);}
		if(coasting != null) { characteristicSection.addBehaviorSection(coasting); }
		if(braking != null) {  characteristicSection.addBehaviorSection(braking); }

	}
	
	/**
	 * Starting from the last braking point and moving toward the first, tries coasting from the
	 * braking start velocity down to each point's velocity. It returns the first coasting curve
	 * that fits within the braking distance not yet excluded plus the cruising length. Index 0 is
	 * never tried, and null means no coasting fits.
	 */
	private BehaviorSection buildCoastingCurve(List<DiscretePoint> brakingPoints, Length cruisingLength, double accelerationMS, Duration reserve) {
		Velocity vStart = brakingPoints.get(0).getVelocity();
		double fullBMeter = DiscretePoint.getTotalLength(brakingPoints).getMeter();
		
		double restBMeter = 0; // 뒤에서부터 제외한 Braking 구간 길이
		for(int i = brakingPoints.size()-1; i >= 1; i--) {
			Velocity vEnd = brakingPoints.get(i).getVelocity(); // Coasting Curve 만들어둿다가
			List<DiscretePoint> coastingPoints = CharacteristicSectionCalculator.calculateCoastingCurve(vStart, vEnd, trainDef);
			double coastingMeter = DiscretePoint.getTotalLength(coastingPoints).getMeter();
			if(coastingMeter <= (fullBMeter - restBMeter) + cruisingLength.getMeter()) { // Coasting 구간이 Braking 포함 자신이 선 길이보다 작은 경우 
				return new BehaviorSection(BehaviorPhase.COASTING, coastingPoints);
			}
			// 하면서 지나간 Points를 Braking 시작점으로 설정해 주기 위해 저장해 둠.
			restBMeter+=brakingPoints.get(i).getDistance().getMeter();
		}
		return null;
	}
	public static final Duration TOLERANCE = Duration.fromTotalMilliSecond(10);
	
}
