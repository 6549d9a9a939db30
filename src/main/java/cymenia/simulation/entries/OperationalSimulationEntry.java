/*
 * Entry point for operational simulation. getInstance parses the infrastructure, rolling stock and
 * timetable files in that order and wraps the three filled utilities in EntryUtilities. simulate
 * builds a MultipleSimulationManager over a batch of disturbance definitions, runs it for a time
 * window and returns its loggers. simulateWithoutDisturbances runs a single undisturbed simulation
 * instead. getDisturbances and getMultipleSimulator rely on simulate having run, because
 * multipleSimulator starts as null.
 */
package cymenia.simulation.entries;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.parser.railsys7.infrastructure.InfrastructureParser;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.parser.railsys7.timetable.TimetableParser;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.disturbances.DisturbancesForSingleSimulation;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;
import cymenia.util.random.DistributionDefinition;

public class OperationalSimulationEntry {
  private EntryUtilities utilities;
  private MultipleSimulationManager multipleSimulator;

  /**
   * Package-private, so code outside this package gets an instance through Py4JGateway. The
   * timetable is parsed last because its parser takes both earlier utilities.
   */
  static OperationalSimulationEntry getInstance(String infraPath, String rsPath, String ttPath) {
    OperationalSimulationEntry entry = new OperationalSimulationEntry();

    Path path = Paths.get(infraPath);
    IInfrastructureServiceUtility infraUtil = new ServiceUtility();
    InfrastructureParser infraParser = InfrastructureParser.getInstance(path, infraUtil);
    infraParser.parse();

    path = Paths.get(rsPath);
    IRollingStockServiceUtility rsUtil = new cymenia.rollingstock.service.ServiceUtility();
    RollingStockParser rollingStockParser = RollingStockParser.getInstance(path, rsUtil);
    rollingStockParser.parse();

    path = Paths.get(ttPath);
    ITimetableServiceUtility ttUtil = new cymenia.timetable.service.ServiceUtility();
    TimetableParser timeTableParser = TimetableParser.getInstance(path, ttUtil, infraUtil, rsUtil);
    timeTableParser.parse();

    entry.utilities = new EntryUtilities(infraUtil, rsUtil, ttUtil);

    return entry;
  }

  public EntryUtilities getUtilities() {
    return this.utilities;
  }

  public MultipleSimulationManager getMultipleSimulator() {
    return this.multipleSimulator;
  }

  /**
   * Each call replaces the stored manager, so getDisturbances afterwards refers to the most recent
   * batch only.
   */
  public DelayLogger[] simulate(
      List<DisturbanceDefinition> distrubanceDefinitions, int size, int from, int to) {
    this.multipleSimulator =
        MultipleSimulationManager.getInstance(
            this.utilities.getInfraServiceUtility(),
            this.utilities.getRollingStockServiceUtility(),
            this.utilities.getTimeTableServiceUtility(),
            distrubanceDefinitions,
            size);
    this.multipleSimulator.start(Time.getInstance(from), Time.getInstance(to));

    return this.multipleSimulator.getLoggers();
  }

  public DisturbancesForSingleSimulation getDisturbances(int index) {
    return this.multipleSimulator.getDisturbances(index);
  }

  /**
   * Passing -1 for both bounds means no time period is set, so the whole timetable is simulated.
   */
  public DelayLogger simulateWithoutDisturbances() {
    return simulateWithoutDisturbances(-1, -1);
  }

  public DelayLogger simulateWithoutDisturbances(int from, int to) {
    SingleSimulationManager simulator =
        SingleSimulationManager.getInstance(
            this.utilities.getInfraServiceUtility(),
            this.utilities.getRollingStockServiceUtility(),
            this.utilities.getTimeTableServiceUtility());

    if (from >= 0 && to >= 0) simulator.setTimePeriod(Time.getInstance(from), Time.getInstance(to));
    simulator.run();
    // The dispatching system is closed after the run and before the logger is returned.
    simulator.getDispatchingSystem().close();
    return simulator.getDelayLogger();
  }

  public List<Station> getAllStations() {
    return this.utilities.getAllStations();
  }

  /**
   * Forwards the name and parameters unchanged to DistributionDefinition.
   */
  public DistributionDefinition createExpDist(String distName, List<Double> parameters) {
    return DistributionDefinition.createDistributionDefinition(distName, parameters);
  }

  public DisturbanceDefinition createDisturbanceDefinition(
      int type,
      DistributionDefinition distribution,
      TrainClassGroup trainClassGroup,
      Station station) {
    // The integer is mapped through DisturbanceType.valueOf, so 3 becomes DWELLTIME_EXTENSION and
    // an unlisted code leaves the type null.
    return DisturbanceDefinition.create(
        DisturbanceType.valueOf(type), distribution, trainClassGroup, station);
  }

  /**
   * Sorts train classes into four fixed groups by exact class name. For example, NGz, FGz, Gz and
   * Lz all go to the group named "Gz". A class with any other name joins no group. All four groups
   * are always returned, in the order S, Gz, NRz, FRz, even when a group is empty.
   */
  public List<TrainClassGroup> buildTrainClassGroups(Collection<TrainClass> trainClassList) {
    List<TrainClassGroup> classGroups = new ArrayList<>();

    HashSet<TrainClass> classSet_S = new HashSet<>();
    HashSet<TrainClass> classSet_NGz_FGz_Gz_Lz = new HashSet<>();
    HashSet<TrainClass> classSet_NRz = new HashSet<>();
    HashSet<TrainClass> classSet_FRz_Rz = new HashSet<>();
    for (TrainClass trainClass : trainClassList) {
      if (trainClass.getClassName().equals("S")) classSet_S.add(trainClass);
      if (trainClass.getClassName().equals("NGz")
          || trainClass.getClassName().equals("FGz")
          || trainClass.getClassName().equals("Lz")
          || trainClass.getClassName().equals("Gz"))
        classSet_NGz_FGz_Gz_Lz.add(trainClass);
      if (trainClass.getClassName().equals("NRz")) classSet_NRz.add(trainClass);
      if (trainClass.getClassName().equals("FRz") || trainClass.getClassName().equals("Rz"))
        classSet_FRz_Rz.add(trainClass);
    }

    classGroups.add(new TrainClassGroup("S", classSet_S));
    classGroups.add(new TrainClassGroup("Gz", classSet_NGz_FGz_Gz_Lz));
    classGroups.add(new TrainClassGroup("NRz", classSet_NRz));
    classGroups.add(new TrainClassGroup("FRz", classSet_FRz_Rz));

    return classGroups;
  }
}
