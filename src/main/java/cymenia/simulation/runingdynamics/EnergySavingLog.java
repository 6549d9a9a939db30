package cymenia.simulation.runingdynamics;

import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Velocity;

/**
 * Represents an Energy Saving Log
 */
public class EnergySavingLog {
    /**
     The highest speed achieved using VariableCourse.
     */
    private Velocity vMax;

    /**
     The travel duration suggested by the VariableCourse calculation strategy.
     */
    private Duration deltaT;

    /**
     energy savings compared to the Free Course approach.
     */
    private Energy deltaE;

    /**
     index of Characteristic Section.
     */
    private int indexOfCharacteristicSection;

    /**
     Constructs an EnergySaving Log for Variable Course.
     @param vMax Highest speed of the VariableCourse.
     @param deltaT Travel time for the VariableCourse.
     @param deltaE Energy savings for the VariableCourse.
     @param index Index of characteristic section.
     */
    public EnergySavingLog(Velocity vMax, Duration deltaT, Energy deltaE, int index) {
        this.vMax = vMax;
        this.deltaT = deltaT;
        this.deltaE = deltaE;
        this.indexOfCharacteristicSection = index;
    }

    /**
     Gets the highest speed of the VariableCourse.
     @return The highest speed.
     */
    public Velocity getvMax() {
        return vMax;
    }

    /**
     Gets the travel duration of the VariableCourse.
     @return The travel duration.
     */
    public Duration getDeltaT() {
        return deltaT;
    }

    /**
     Gets the energy savings of the VariableCourse.
     @return The energy savings.
     */
    public Energy getDeltaE() {
        return deltaE;
    }

    /**
     Gets the energy saving potential of EnergySavingLog per second.
     @return The power for this log.
     */
    public double getJoulesPerSecond() {
        return 1000 * deltaE.getJoules() / deltaT.getTotalMilliSecond();
    }

    /**
     Gets the index of the characteristic section.
     @return The index of the characteristic section.
     */
    public int getIndexOfCharacteristicSection() {
        return indexOfCharacteristicSection;
    }
}
