/*
 * Models one stretch of track made of link edges, with a speed limit, entry and exit velocities, a
 * braking flag and an ordered list of behavior sections. Its length comes from the edges alone.
 * Running time, peak velocity and traction energy are summed from the discrete points of whichever
 * behavior sections are attached when they are called. Package code fills the list step by step,
 * replaces it or clears it.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.ForceCalculator;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * This class represents a characteristic section a train will travel on.
 * It contains the discrete points of the three characteristic phases: acceleration, cruise and braking.
 */
public class CharacteristicSection {
    /**
     * Keeps the given edges list reference. Entry and exit velocities stay null until their
     * setters run.
     */
    CharacteristicSection(List<LinkEdge> edges, Velocity maxVelocity) {
        this.edges = edges;
        this.maxPermittedVelocity = maxVelocity;
        entryVelocity = null;
        exitVelocity = null;
    }

    /**
     * The copy shares the same edges list object and keeps the velocities and the braking flag. It
     * starts with a new empty behavior section list, so no points are carried over.
     */
    public static CharacteristicSection copy(CharacteristicSection cs) {
        CharacteristicSection newCS = new CharacteristicSection(cs.edges, cs.maxPermittedVelocity);
        newCS.entryVelocity = cs.entryVelocity;
        newCS.exitVelocity = cs.exitVelocity;
        newCS.isBrakingSection = cs.isBrakingSection;
        return newCS;
    }

    public Velocity getMaxPermittedVelocity() {
        return maxPermittedVelocity;
    }

    public Velocity getMaxVelocity(Velocity maxTrainVelocity) {
        double trainKMH = maxTrainVelocity == null ? Double.MAX_VALUE : maxTrainVelocity.getKilometerPerHour();

        // With no behavior sections the smaller of the permitted limit and the train limit is
        // returned. Otherwise the highest point velocity is used and the permitted limit is not
        // applied. For example, points at 30, 55 and 80 km/h with a 70 km/h train give 70 km/h. A
        // null train limit becomes Double.MAX_VALUE, so it never wins the minimum.
        if (behaviorSections.size() == 0) return Velocity.fromKilometerPerHour(Double.min(maxPermittedVelocity.getKilometerPerHour(), trainKMH));
        double kmh = 0;
        for (BehaviorSection section : behaviorSections)
            for (DiscretePoint point : section.getPoints())
                kmh = Math.max(kmh, point.getVelocity().getKilometerPerHour());
        return Velocity.fromKilometerPerHour(Double.min(kmh, trainKMH));
    }

    public Velocity getEntryVelocity() {
        return entryVelocity;
    }

    public Velocity getExitVelocity() {
        return exitVelocity;
    }

    /**
     * Returns the live list, so changes by the caller affect this section.
     */
    public final List<BehaviorSection> getBehaviorSections() {
        return behaviorSections;
    }

    public Length getLength() {
        double meter = 0.0;
        for (LinkEdge edge : edges)
            meter += edge.getLength().getMeter();
        return Length.fromMeter(meter);
    }

    /**
     * Adds the durations of every point in every behavior section, whatever its phase.
     */
    public Duration getRunningTime() {
        double milliSeconds = 0.0;
        for (BehaviorSection behavior : behaviorSections) {
            for (DiscretePoint point : behavior.getPoints()) {
                milliSeconds += point.getDuration().getTotalMilliSecond();
            }
        }
        return Duration.fromTotalMilliSecond(milliSeconds);
    }

    /**
     * Only ACCELERATION and CRUISING points add energy. Each step takes the mean of the previous
     * and current point velocity (for example, 10 and 14 m/s give 12 m/s) and adds force times
     * that speed times the step duration in seconds.
     */
    public Energy getEnergy(TrainDefinition trainDef) {
        double joules = 0.0;
        Velocity lastVelocity = null;
        for (BehaviorSection behavior : behaviorSections) {
            if (behavior.getBahaviorPhase() == BehaviorPhase.ACCELERATION) {
                for (DiscretePoint point : behavior.getPoints()) {
                    // The first point seen and zero-duration points add nothing but still set
                    // lastVelocity. That value carries across behavior sections of these two
                    // phases, and points of other phases never update it.
                    if (null != lastVelocity && !point.getDuration().isZero()) {
                        double mPs = (lastVelocity.getMeterPerSecond() + point.getVelocity().getMeterPerSecond()) / 2.0;
                        joules += ForceCalculator.calculateTractiveForce(trainDef, Velocity.fromMeterPerSecond(mPs)).getNewton() * mPs * point.getDuration().getTotalSeconds();
                    }
                    lastVelocity = point.getVelocity();
                }
            }
            if (behavior.getBahaviorPhase() == BehaviorPhase.CRUISING) {
                for (DiscretePoint point : behavior.getPoints()) {
                    if (null != lastVelocity && !point.getDuration().isZero()) {
                        double mPs = (lastVelocity.getMeterPerSecond() + point.getVelocity().getMeterPerSecond()) / 2.0;
                        Force resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond(mPs));
                        // While cruising, only positive resistance adds energy; zero or negative
                        // values are skipped.
                        if (resistance.getNewton() > 0.0)
                            joules += resistance.getNewton() * mPs * point.getDuration().getTotalSeconds();
                    }
                    lastVelocity = point.getVelocity();
                }
            }
        }

        return Energy.fromJoules(joules);
    }

    List<LinkEdge> getEdges() {
        return edges;
    }

    void setBrakingSection() {
        isBrakingSection = true;
    }

    boolean isBrakingSection() {
        return isBrakingSection;
    }

    void clear() {
        behaviorSections.clear();
    }

    public void setEntryVelocity(Velocity v) {
        // Values within 1e-6 m/s of the permitted limit are stored as a copy of that limit, and
        // near-zero values as an exact zero. v must not be null.
        if (Math.abs(v.getMeterPerSecond() - maxPermittedVelocity.getMeterPerSecond()) < 1e-6) {
            this.entryVelocity = Velocity.copy(this.maxPermittedVelocity);

        } else if (Math.abs(v.getMeterPerSecond()) < 1e-6) {
            this.entryVelocity = Velocity.fromKilometerPerHour(0);   // TODO should that be the case???
        } else {
            this.entryVelocity = v;
        }
    }

    public void setExitVelocity(Velocity v) {
        // Applies the same snapping as setEntryVelocity.
        if (Math.abs(v.getMeterPerSecond() - maxPermittedVelocity.getMeterPerSecond()) < 1e-6) {
            this.exitVelocity = Velocity.copy(this.maxPermittedVelocity);

        } else if (Math.abs(v.getMeterPerSecond()) < 1e-6) {
            this.exitVelocity = Velocity.fromKilometerPerHour(0);   // TODO should that be the case???
        } else {
            this.exitVelocity = v;
        }
    }

    public void setBehaviorSections(List<BehaviorSection> behaviors) {
        // Replaces the list reference, so later add and clear calls act on the caller's list.
        this.behaviorSections = behaviors;
    }

    void addBehaviorSection(BehaviorSection behavior) {
        behaviorSections.add(behavior);
    }

    void addBehaviorSections(List<BehaviorSection> behaviors) {
        behaviorSections.addAll(behaviors);
    }

    private Velocity entryVelocity;
    private Velocity exitVelocity;
    private Velocity maxPermittedVelocity;
    private List<LinkEdge> edges;
    private boolean isBrakingSection = false;
    private List<BehaviorSection> behaviorSections = new ArrayList<>();
}
