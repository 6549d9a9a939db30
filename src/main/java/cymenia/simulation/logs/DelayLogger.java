package cymenia.simulation.logs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * The delayLogger can save and look up delay times
 */
public class DelayLogger {

  public static final int ARRIVEDELAY = 1;
  public static final int DEPARTUREDELAY = 2;

  private Time logTime;

  public DelayLogger(Time logTime) {
    this.logTime = logTime;
  }

  /**
   * @return the time of logging the delay of the train
   */
  public Time getLogTime() {
    return this.logTime;
  }

  /**
   * Can save the arrival delays to the trainNumber
   * @param trainNumber string
   * @param delays array of the delays
   */
  public void addArrivalDelays(String trainNumber, Duration[] delays) {
    this.arrivalDelayMap.put(trainNumber, delays);
  }

  /**
   * Can save the departure delays to the trainNumber
   * @param trainNumber string
   * @param delays array of the delays
   */
  public void addDepartureDelays(String trainNumber, Duration[] delays) {
    this.departureDelayMap.put(trainNumber, delays);
  }

  /**
   * Look up the delay of a train in the index.
   * @param trainNumber the number of the train
   * @param index the index of the planned locations
   * @param delayType needs the delay type, if you want the arrival or the departure delay.
   */
  public Duration getDelay(String trainNumber, int index, int delayType) {
    Duration[] delays = this.getDelays(trainNumber, delayType);
    if ((delays != null) && (index >= 0) && (index < delays.length)) {
      return delays[index];
    }
    else return Duration.fromTotalMilliSecond(0);
  }

  /**
   * Returns the array of delays of the given type to the trainNumber.
   * If you need a single delay by index, use getDelay().
   * @param trainNumber the number of the train
   * @param delayType arrival or departure delay type
   */
  public Duration[] getDelays(String trainNumber, int delayType) {
    Duration[] delays = null;
    if (delayType == DelayLogger.ARRIVEDELAY)
      delays = this.arrivalDelayMap.get(trainNumber);
    if (delayType == DelayLogger.DEPARTUREDELAY)
      delays = this.departureDelayMap.get(trainNumber);

    return delays;
  }

  /**
   * Save the delays of the trains with their arrival and departure delays.
   * @param simTrainList Collection of all simulated Trains
   */
  public void logDelays(Collection<AbstractTrainSimulator> simTrainList) {
    //For each Train: Add the arrivalDeviations to the trainNumber
    for(AbstractTrainSimulator simTrain: simTrainList) {
      addArrivalDelays(simTrain.getTrain().getNumber(), simTrain.getArriveDeviations());
    }
    //For each Train: Add the departureDeviations to the trainsNumber
    for (AbstractTrainSimulator simTrain: simTrainList) {
      addDepartureDelays(simTrain.getTrain().getNumber(), simTrain.getDepartureDeviations());
    }
  }

  /**
   * Calculation: logger.delay - previousDelayLogger.delay = Difference
   * @param previousDelayLogger the logger which calculated the delays of the ckecking simulation
   * @return the compared DelayLogger which includes the differences of the two used loggers
   */
  public DelayLogger getComparedDelayLogger(DelayLogger previousDelayLogger) {
    DelayLogger comparedDelayLogger = new DelayLogger(this.getLogTime());
    //The compared logger should include all delays of the used logger.
    for (String trainNumber: this.arrivalDelayMap.keySet()) {
      Duration[] previousArriveDuration = previousDelayLogger.getDelays(trainNumber, DelayLogger.ARRIVEDELAY);
      Duration[] previousDepartureDuration = previousDelayLogger.getDelays(trainNumber, DelayLogger.DEPARTUREDELAY);
      Duration[] currentArriveDuration = this.getDelays(trainNumber, DelayLogger.ARRIVEDELAY);
      Duration[] currentDepartureDuration = this.getDelays(trainNumber, DelayLogger.DEPARTUREDELAY);

      //Only if both durations are not null and have the same length they can be compared.
      if ((previousArriveDuration != null) && (currentArriveDuration != null) && (previousArriveDuration.length == currentArriveDuration.length)) {

        // for every index the difference of the currentArriveDuration and the previousArriveDuration should be calculate and pushed into the comparedDelayLogger
        Duration[] compairedArriveDuration = new Duration[currentArriveDuration.length];
        for (int i = 0; i < compairedArriveDuration.length; i++) {
          compairedArriveDuration[i] = Duration.fromTotalMilliSecond(currentArriveDuration[i].getTotalMilliSecond() - previousArriveDuration[i].getTotalMilliSecond());
          comparedDelayLogger.addArrivalDelays(trainNumber, compairedArriveDuration);
        }
      }

      if ((previousDepartureDuration != null) && (currentDepartureDuration != null) && (previousDepartureDuration.length == currentDepartureDuration.length)) {
        //for every index the difference of the currentDepartureDuration and the previousDepartureDuration should be calculate and pushed into the comparedDelayLogger
        Duration[] comparedDepartureDuration = new Duration[currentDepartureDuration.length];
        for (int i = 0; i < comparedDepartureDuration.length; i++) {
          comparedDepartureDuration[i] = Duration.fromTotalMilliSecond(currentDepartureDuration[i].getTotalMilliSecond() - previousDepartureDuration[i].getTotalMilliSecond());
          comparedDelayLogger.addDepartureDelays(trainNumber, comparedDepartureDuration);
        }
      }
    }
    return comparedDelayLogger;
  }

  private Map<String, Duration[]> arrivalDelayMap = new HashMap<String, Duration[]>();
  private Map<String, Duration[]> departureDelayMap = new HashMap<String, Duration[]>();

}
