/*
 * Wraps the infrastructure, rolling stock and timetable service utilities behind name-based
 * queries for the entry classes. Most lookups first resolve station names through the network
 * service and then pass the Station objects on to the matching service. List results are new
 * ArrayLists filled from the service collections, so callers can change them without touching the
 * service's own collection.
 */
package cymenia.simulation.entries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.utilities.GraphObject;
import cymenia.infrastructure.utilities.RouteSearcher;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.timetable.dto.EntryInfo;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.scheduling.TrainGroupStationSequence;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.timetable.service.ServiceUtility;
import cymenia.units.Time;

public class EntryUtilities {
  private IInfrastructureServiceUtility infraServiceUtility;
  private IRollingStockServiceUtility rollingStockServiceUtility;
  private ITimetableServiceUtility timeTableServiceUtility;

  public EntryUtilities(
      IInfrastructureServiceUtility infraUtil,
      IRollingStockServiceUtility rsUtil,
      ITimetableServiceUtility ttUtil) {
    this.infraServiceUtility = infraUtil;
    this.rollingStockServiceUtility = rsUtil;
    // A null timetable utility is replaced by a new ServiceUtility instead of being kept as null,
    // so later calls on it do not fail on a null reference.
    if (ttUtil != null) this.timeTableServiceUtility = ttUtil;
    else this.timeTableServiceUtility = new ServiceUtility();
  }

  public IInfrastructureServiceUtility getInfraServiceUtility() {
    return this.infraServiceUtility;
  }

  public IRollingStockServiceUtility getRollingStockServiceUtility() {
    return this.rollingStockServiceUtility;
  }

  public ITimetableServiceUtility getTimeTableServiceUtility() {
    return this.timeTableServiceUtility;
  }

  /**
   * Drops the utility given to the constructor. After this call, getTrips and the getter work on
   * the new instance.
   */
  public void initialzeTimeTableService() {
    this.timeTableServiceUtility = new ServiceUtility();
  }

  /**
   * A time window is applied only when both bounds are non-negative; if either is negative, every
   * trip is returned. For example, getTrips(-1, 3600) ignores the 3600.
   */
  public List<Trip> getTrips(int from, int to) {
    ArrayList<Trip> trips = new ArrayList<Trip>();
    if (from >= 0 && to >= 0) {
      trips.addAll(
          this.timeTableServiceUtility
              .getTimetableService()
              .findAllTrips(Time.getInstance(from), Time.getInstance(to)));
    } else {
      trips.addAll(this.timeTableServiceUtility.getTimetableService().findAllTrips());
    }
    return trips;
  }

  public Collection<InfrastructureElement> getAllInfrastructureElements() {
    return this.infraServiceUtility.getInfrastructureElementService().findElements();
  }

  public List<Station> getAllStations() {
    ArrayList<Station> stations = new ArrayList<Station>();
    stations.addAll(this.infraServiceUtility.getNetworkService().allStations());
    return stations;
  }

  public List<TrainClass> getAllTrainClasses() {
    ArrayList<TrainClass> classes = new ArrayList<TrainClass>();
    classes.addAll(this.rollingStockServiceUtility.getRollingStockService().findAllTrainClasses());
    return classes;
  }

  /**
   * A null result from the service becomes an empty list.
   */
  public List<TrainDefinition> getTrainDefinitionsByClass(String className) {
    ArrayList<TrainDefinition> defs = new ArrayList<TrainDefinition>();
    Collection<TrainDefinition> defList =
        this.rollingStockServiceUtility
            .getRollingStockService()
            .findTrainDefinitionsByClass(className);
    if (defList != null) {
      defs.addAll(defList);
    }
    return defs;
  }

  /**
   * All three names are resolved before the route search, and only route names are returned. A
   * null route collection gives an empty list.
   */
  public List<String> getStationRoutes(
      String stationName, String stationNameFrom, String stationNameTo) {
    ArrayList<String> stationRoutes = new ArrayList<String>();
    Station station = this.infraServiceUtility.getNetworkService().findStationByName(stationName);
    Station stationFrom =
        this.infraServiceUtility.getNetworkService().findStationByName(stationNameFrom);
    Station stationTo =
        this.infraServiceUtility.getNetworkService().findStationByName(stationNameTo);

    Collection<StationRoute> pathList =
        this.infraServiceUtility
            .getNetworkService()
            .findStationRoutesByStations(station, stationFrom, stationTo);

    if (pathList != null) {
      for (StationRoute path : pathList) {
        stationRoutes.add(path.getName());
      }
      return stationRoutes;
    } else {
      return stationRoutes;
    }
  }

  /**
   * An unknown station name gives null without querying routes.
   */
  public StationRoute findStationRoute(String stationName, String routeName) {
    Station station = this.infraServiceUtility.getNetworkService().findStationByName(stationName);
    if (station != null) {
      return this.infraServiceUtility.getNetworkService().findStationRouteByName(station, routeName);
    } else {
      return null;
    }
  }

  public List<TrainGroupStationSequence> findTrainGroupStationSequences(
      RouteSearcher routeSearcherStation,
      String startName,
      String endName,
      String startTrackIdInReverse,
      String endTrackIdInReverse) {
    Station start = this.infraServiceUtility.getNetworkService().findStationByName(startName);
    Station end = this.infraServiceUtility.getNetworkService().findStationByName(endName);
    IOperationalPoint startOPInReverse = null;
    IOperationalPoint endOPInReverse = null;
    // The reverse operational points are looked up only when both track ids are given; otherwise
    // both stay null when passed on.
    if (startTrackIdInReverse != null && endTrackIdInReverse != null) {
      startOPInReverse =
          this.infraServiceUtility
              .getOperationalPointService()
              .findOperationalPointByName(start, startTrackIdInReverse);
      endOPInReverse =
          this.infraServiceUtility
              .getOperationalPointService()
              .findOperationalPointByName(end, endTrackIdInReverse);
    }

    List<List<GraphObject>> connectedStationPaths =
        routeSearcherStation.getRoutes(start, end, -1);

    return TrainGroupStationSequence.findTrainGroupStationSequences(
        start,
        end,
        startOPInReverse,
        endOPInReverse,
        connectedStationPaths,
        this.infraServiceUtility);
  }

  /**
   * The station found by name is passed on without a null check.
   */
  public List<IOperationalPoint> getOperationalPoints(String stationName) {
    ArrayList<IOperationalPoint> stops = new ArrayList<IOperationalPoint>();
    Station station = this.infraServiceUtility.getNetworkService().findStationByName(stationName);
    stops.addAll(
        this.infraServiceUtility.getOperationalPointService().findOperationalPointsByStation(station));
    return stops;
  }

  public List<IOperationalPoint> findOperationalPointsByStationRoute(
      String stationName, String stationRouteName) {
    return this.infraServiceUtility
        .getOperationalPointService()
        .findOperationalPointsByStationRoute(stationName, stationRouteName);
  }

  public TrainDefinition getTrainDefinitionByCode(String trainTypeCode) {
    return this.rollingStockServiceUtility
        .getRollingStockService()
        .findTrainDefinitionByCode(trainTypeCode);
  }

  /**
   * The infrastructure utility is handed over so that the section can resolve what the entries
   * refer to.
   */
  public TripSection createTripSection(TrainDefinition trainDef, List<EntryInfo> entries) {
    return TripSection.createTripSection(trainDef, entries, this.infraServiceUtility);
  }
}
