/*
 * Turns train physics into discrete speed, distance and time steps. Static routines build
 * acceleration, braking and coasting curves as DiscretePoint lists. Two solvers find the highest
 * start velocity that still brakes to a target within a distance, and the velocity reached after a
 * given distance. Every routine moves in deltaV steps, takes an acceleration either from
 * calculateAcceleration or directly from resistance over mass, and derives each step's distance
 * with calculateDistance and its time as velocity change over acceleration. Braking and coasting
 * curves are built backwards from the end velocity and prepended, so every curve runs from start
 * to end velocity.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.ForceCalculator;
import cymenia.units.Acceleration;
import cymenia.units.Duration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class CharacteristicSectionCalculator {
    /**
     * Step size used by all curves and solvers. It is public and not final, so changing it changes
     * every later result.
     */
    public static Velocity deltaV = Velocity.fromKilometerPerHour(5.0);
    static Velocity minV = Velocity.fromKilometerPerHour(1.0);
    /**
     * Divides every acceleration returned by calculateAcceleration; a value of 1 leaves them
     * unchanged. Coasting curves compute their own acceleration and do not use it.
     */
    static double massFactor = 1;     // TODO make adjustable from outside (JSON configuration + setter)

    /**
     * Works upward from vEnd in deltaV steps and prepends each step, so the list runs from vStart
     * down to vEnd. Each point holds the velocity at the end of its step with that step's distance
     * and duration. For example, vStart 12 and vEnd 0 km/h give steps 5→0, 10→5 and 12→10, then a
     * head point at 12 km/h: 12, 10, 5, 0.
     */
    public static List<DiscretePoint> calculateBrakingCurve(Velocity vStart, Velocity vEnd, TrainDefinition trainDef) {
        List<DiscretePoint> points = new ArrayList<>();
        Velocity v2 = Velocity.copy(vEnd);
        Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
        Acceleration acceleration;
        double deltaMeter;
        Duration duration;

        // vStart is within one step of vEnd, or equal to it. Only one step, from vStart to vEnd,
        // is computed, and its acceleration is taken half a step above vStart.
        if (v1.getKilometerPerHour() >= vStart.getKilometerPerHour()) {
            // wenn das ende das startpunkt ist oder die End-Startgeschwindigkeit kleiner deltaV sind
            // berechne nur den ersten punkt
            v1 = Velocity.copy(vStart);
            acceleration = calculateAcceleration(trainDef, true, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2.0));
            double stepMeter = calculateDistance(v2, v1, acceleration).getMeter();
            // Leftovers below 1e-6 are snapped to zero, so equal velocities give an exact zero
            // step.
            if (Math.abs(stepMeter) < 1e-6) stepMeter = 0.;
            double stepMS = (v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond();
            if (Math.abs(stepMS) < 1e-6) stepMS = 0.;
            duration = Duration.fromTotalSecond(stepMS);
            points.add(new DiscretePoint(Length.fromMeter(stepMeter), v2, duration));
        } else {

            while (v1.getKilometerPerHour() < vStart.getKilometerPerHour()) {
                // Acceleration is evaluated at the midpoint velocity of the step.
                acceleration = calculateAcceleration(trainDef, true, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2.0));
                deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                points.add(0, new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
                v2 = Velocity.copy(v1);
                v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
                // The last step is shortened to start exactly at vStart. Setting v1 to vStart also
                // ends the loop.
                if (v1.getKilometerPerHour() >= vStart.getKilometerPerHour()) {
                    // letzter punkt
                    v1 = Velocity.copy(vStart);
                    acceleration = calculateAcceleration(trainDef, true, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2.0));
                    deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                    duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                    points.add(0, new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));

                }
            }

        }

        // The head point carries the start velocity with zero distance and zero duration.
        points.add(0, new DiscretePoint(Length.fromMeter(0), Velocity.copy(v1), Duration.fromTotalSecond(0)));
        return points;
    }

    /**
     * Works forward from vStart and appends one point per deltaV step, with the last step
     * shortened to end exactly at vEnd. Acceleration is taken half a step above the lower velocity
     * of each step. For example, 0 to 12 km/h gives points at 0, 5, 10 and 12 km/h.
     */
    public static List<DiscretePoint> calculateAccelerationCurve(Velocity vStart, Velocity vEnd, TrainDefinition trainDef) {
        List<DiscretePoint> points = new ArrayList<>();
        Velocity v1 = Velocity.copy(vStart);
        Velocity v2 = Velocity.fromKilometerPerHour(v1.getKilometerPerHour() + deltaV.getKilometerPerHour()); //erste Geschwindigkeit

        Acceleration acceleration;
        double deltaMeter;
        Duration duration;

        points.add(new DiscretePoint(Length.fromMeter(0), v1, Duration.fromTotalSecond(0)));

        if (v2.getKilometerPerHour() >= vEnd.getKilometerPerHour()) {
            // wenn das ende das startpunkt ist oder die End-Startgeschwindigkeit kleiner deltaV sind
            // berechne nur den ersten punkt
            v2 = Velocity.copy(vEnd);
            acceleration = calculateAcceleration(trainDef, false, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2.0));
            // A negative acceleration means traction cannot gain speed here. The list is returned
            // as built so far and then ends below vEnd.
            if (acceleration.getMeterPerSquareSecond() < 0.0) {
                return points;
            } else {
                deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                points.add(new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
            }
        } else {

            while (v2.getKilometerPerHour() < vEnd.getKilometerPerHour()) {

                acceleration = calculateAcceleration(trainDef, false, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2.0));
                // Stops at the first step with negative acceleration and keeps the points already
                // added.
                if (acceleration.getMeterPerSquareSecond() < 0.0) {
                    return points;
                }
                deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                points.add(new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
                v1 = Velocity.copy(v2);
                v2 = Velocity.fromKilometerPerHour(v1.getKilometerPerHour() + deltaV.getKilometerPerHour());
                if (v2.getKilometerPerHour() >= vEnd.getKilometerPerHour()) {
                    // letzter punkt
                    v2 = Velocity.copy(vEnd);
                    // The shortened final step gets the same negative-acceleration check.
                    acceleration = calculateAcceleration(trainDef, false, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2.0));
                    if (acceleration.getMeterPerSquareSecond() < 0.0) {
                        return points;
                    } else {
                        deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                        duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                        points.add(new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
                    }
                }
            }

        }
        return points;
    }

    /**
     * Uses the same backward construction and ordering as calculateBrakingCurve. The only force is
     * running resistance at the step's midpoint velocity, giving an acceleration of −R/m with no
     * brake force and no massFactor.
     */
    public static List<DiscretePoint> calculateCoastingCurve(Velocity vStart, Velocity vEnd, TrainDefinition trainDef) {
        List<DiscretePoint> points = new ArrayList<>();
        Velocity v2 = Velocity.copy(vEnd);
        Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
        Acceleration acceleration;
        Force resistance;
        double deltaMeter;
        Duration duration;

        if (v1.getKilometerPerHour() >= vStart.getKilometerPerHour()) {
            // wenn das ende das startpunkt ist oder die End-Startgeschwindigkeit kleiner deltaV sind
            // berechne nur den ersten punkt
            v1 = Velocity.copy(vStart);
            resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2.0));
            acceleration = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton() / trainDef.getTotalMass().getKilogram());
            deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
            duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
            points.add(new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
        } else {

            while (v1.getKilometerPerHour() < vStart.getKilometerPerHour()) {
                resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2.0));
                acceleration = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton() / trainDef.getTotalMass().getKilogram());
                deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                points.add(0, new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));
                v2 = Velocity.copy(v1);
                v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
                if (v1.getKilometerPerHour() >= vStart.getKilometerPerHour()) {
                    // letzter punkt
                    v1 = Velocity.copy(vStart);
                    resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2.0));
                    acceleration = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton() / trainDef.getTotalMass().getKilogram());
                    deltaMeter = calculateDistance(v2, v1, acceleration).getMeter();
                    duration = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / acceleration.getMeterPerSquareSecond());
                    points.add(0, new DiscretePoint(Length.fromMeter(deltaMeter), v2, duration));

                }
            }

        }

        points.add(0, new DiscretePoint(Length.fromMeter(0), Velocity.copy(v1), Duration.fromTotalSecond(0)));
        return points;
    }

    /**
     * Walks backwards from vEnd in deltaV braking steps and adds up each step's distance. It stops
     * before a step would go past the given distance.
     */
    public static Velocity calculateMaxAllowedStartVelocity(Velocity vEnd, Length distance, TrainDefinition trainDef) {
        Velocity v2 = Velocity.copy(vEnd);
        Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour()); //Anfangsgeschwindigkeit
        //Solange die Berechnung nicht gestoppt wurde ->Starte neue Berechnungen
        double meter = 0;

        while (meter <= distance.getMeter()) {
            // Acceleration is evaluated half a step above v2.
            Acceleration acceleration = calculateAcceleration(trainDef, true, Velocity.fromMeterPerSecond(v2.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2.0));
            double stepMeter = calculateDistance(v2, v1, acceleration).getMeter();
            // When the next step does not fit and v2 is above zero, the last fully reached
            // velocity v2 is returned. When v2 is not above zero, as with vEnd of zero on the
            // first step, the start velocity is solved exactly from v² = v2² − 2a·s. For example,
            // −1 m/s² over 0.5 m gives √(0 − 2·(−1)·0.5) = 1 m/s.
            if (meter + stepMeter > distance.getMeter()) {
                if (v2.getMeterPerSecond() > 0) {
                    v1 = Velocity.copy(v2);
                } else {
                    v1 = Velocity.fromMeterPerSecond(Math.sqrt(v2.getMeterPerSecond() * v2.getMeterPerSecond() - 2 * acceleration.getMeterPerSquareSecond() * (distance.getMeter() - meter)));
                }
                break;
            }
            v2 = Velocity.copy(v1);
            v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
            meter += stepMeter;
        }

        // Near-zero results are returned as exact zero.
        if (Math.abs(v1.getMeterPerSecond()) < 1e-6) {
            v1 = Velocity.fromMeterPerSecond(0);
        }
        return v1;
    }

    /**
     * Steps from vStart by deltaV, downward when braking and upward otherwise. Each target is
     * clamped between zero and the train maximum, and stepping continues until the summed distance
     * reaches the given length. The final partial step is solved exactly from v² = v1² + 2a·s.
     */
    public static Velocity calculateEndVelocity(Velocity vStart, Length distance, TrainDefinition trainDef, boolean isBraking) {
        Velocity v1 = Velocity.copy(vStart);
        double firstV2KmH = v1.getKilometerPerHour() + (isBraking ? -1 : 1) * deltaV.getKilometerPerHour();
        if (firstV2KmH < 0.0) firstV2KmH = 0;
        if (firstV2KmH > trainDef.getMaxVelocity().getKilometerPerHour()) firstV2KmH = trainDef.getMaxVelocity().getKilometerPerHour();
        Velocity v2 = Velocity.fromKilometerPerHour(firstV2KmH);

        double meter = 0;
        while (meter < distance.getMeter()) {
            // Acceleration is evaluated half a step toward the target, never at a velocity below
            // zero.
            double accelerationMpS = v1.getMeterPerSecond() + (isBraking ? -1 : 1) * deltaV.getMeterPerSecond() / 2.0;
            if (accelerationMpS < 0.0) accelerationMpS = 0;
            Acceleration acceleration = calculateAcceleration(trainDef, isBraking, Velocity.fromMeterPerSecond(accelerationMpS));
            // When traction cannot beat resistance, the train keeps its current velocity.
            if (!isBraking && acceleration.getMeterPerSquareSecond() < 0.0) {
                return Velocity.copy(v1);
            }
            double stepMeter = calculateDistance(v2, v1, acceleration).getMeter();
            // the next step would run past the end of the section, or the train is at its maximum velocity
            if (meter + stepMeter > distance.getMeter() || stepMeter <= 0) {
                // When braking would stop the train within the remaining distance, zero is
                // returned instead of the square root of a negative number.
                if (isBraking && v1.getMeterPerSecond() * v1.getMeterPerSecond() + 2 * acceleration.getMeterPerSquareSecond() * (distance.getMeter() - meter) <= 0.0) {
                    // train has to stop before the end of the section
                    return Velocity.fromKilometerPerHour(0);
                }

                // For example, v1 = 20 m/s, a = 0.5 m/s² and 36 m left give √(400 + 36) ≈ 20.9
                // m/s, which is then capped at the train maximum. At maximum speed the clamped
                // target equals v1, the step is zero, and the cap returns the maximum.
                double endVelocityMpS = Math.sqrt(v1.getMeterPerSecond() * v1.getMeterPerSecond() + 2 * acceleration.getMeterPerSquareSecond() * (distance.getMeter() - meter));
                if (endVelocityMpS > trainDef.getMaxVelocity().getMeterPerSecond()) endVelocityMpS = trainDef.getMaxVelocity().getMeterPerSecond();
                if (Math.abs(endVelocityMpS) < 1e-6) endVelocityMpS = 0.0;
                Velocity endVelocity = Velocity.fromMeterPerSecond(endVelocityMpS);
                return endVelocity;
            }

            // Braking reached zero inside the section, so the train stands.
            if (v2.getKilometerPerHour() <= 0.) {
                return Velocity.fromKilometerPerHour(0);
            }
            v1 = Velocity.copy(v2);
            double v2KmH = v1.getKilometerPerHour() + (isBraking ? -1 : 1) * deltaV.getKilometerPerHour();
            if (v2KmH < 0.0) v2KmH = 0;
            if (v2KmH > trainDef.getMaxVelocity().getKilometerPerHour()) v2KmH = trainDef.getMaxVelocity().getKilometerPerHour();
            v2 = Velocity.fromKilometerPerHour(v2KmH);
            meter += stepMeter;
        }

        // Reached when a full step ends exactly at the distance, or when the distance is zero or
        // negative. In that second case the first step target v2 is returned.
        if (Math.abs(v2.getMeterPerSecond()) < 1e-6) {
            v2 = Velocity.fromMeterPerSecond(0);
        }
        return v2;
    }

    /** Acceleration a = (F - R)/m	[F: Traction Force, R: Resistance Force, m : total mass]
     *
     * @param trainDef Train definition of the train whose dynamics are calculated
     * @param velocity The constant train velocity for which the acceleration is calculated
     * @return The acceleration for the constant velocity
     */
    static Acceleration calculateAcceleration(TrainDefinition trainDef, boolean isBraking, Velocity velocity) {
        // Braking acceleration is the train's maximum deceleration minus the resistance term R/m,
        // divided by massFactor. No tractive force is used.
        if (isBraking) {
            // isBraking - > physikalisch wenn acceleration < 0 -> isBraking
            Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);
            Acceleration acceleration = Acceleration.fromMeterPerSquareSecond((trainDef.getMaxDeacceleration().getMeterPerSquareSecond() - resistance.getNewton() / trainDef.getTotalMass().getKilogram()) / massFactor);
            return acceleration;
        } else {
            Force tractiveForce = ForceCalculator.calculateTractiveForce(trainDef, velocity);
            Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);
            Acceleration acceleration = Acceleration.fromMeterPerSquareSecond((tractiveForce.getNewton() - resistance.getNewton()) / (trainDef.getTotalMass().getKilogram() * massFactor));
            // The traction result is clamped between the train's maximum deceleration and maximum
            // acceleration. For example, a computed 1.2 m/s² with a 0.8 m/s² limit returns 0.8.
            if (acceleration.getMeterPerSquareSecond() > trainDef.getMaxAcceleration().getMeterPerSquareSecond()) {
                return Acceleration.fromMeterPerSquareSecond(trainDef.getMaxAcceleration().getMeterPerSquareSecond());
            }
            if (acceleration.getMeterPerSquareSecond() < trainDef.getMaxDeacceleration().getMeterPerSquareSecond()) {
                return Acceleration.fromMeterPerSquareSecond(trainDef.getMaxDeacceleration().getMeterPerSquareSecond());
            }
            return acceleration;
        }
    }

    /**
     * The formula is written as (v2 − v1)(v2 + v1)/2a. The result is positive only when a has the
     * same sign as v2 − v1; for example, 10 to 5 m/s at −1 m/s² gives (−5)(15)/(−2) = 37.5 m.
     */
    private static Length calculateDistance(Velocity v2, Velocity v1, Acceleration a) {
        // s = (vEnd^2 - vStart^2) / (2 * acceleration)
        return Length.fromMeter((v2.getMeterPerSecond() - v1.getMeterPerSecond()) * (v2.getMeterPerSecond() + v1.getMeterPerSecond()) * 0.5 / a.getMeterPerSquareSecond());
    }
}
