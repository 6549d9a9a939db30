/*
 * Keeps train groups, trips, trip sections and circulation definitions in hash maps keyed by id,
 * plus a map of trips by number. Each store call gives an object without an id the next value from
 * the owning utility's counter, which all four kinds share, then puts it in its map, replacing any
 * earlier entry with that key.
 */
package cymenia.timetable.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.timetable.dto.CirculationDefinition;
import cymenia.timetable.dto.TrainGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

public class TimetableService implements ITimetableService {
	
	/**
	 * Package-private, so the service is built by ServiceUtility, which passes itself as the id
	 * source.
	 */
	TimetableService(ServiceUtility serviceUtility){
		this.serviceUtility = serviceUtility;
	}

	@Override
	public TrainGroup storeTrainGroup(TrainGroup inTrainGroup) {
		// An existing id is kept, so storing the same object again overwrites its entry instead of
		// adding a copy.
		if (inTrainGroup.getId()==null) inTrainGroup.setPersistedId(serviceUtility.generateId());
		trainGroupMap.put(inTrainGroup.getId(), inTrainGroup);
		return inTrainGroup;
	}
	
	@Override
	public void removeTrainGroup(TrainGroup inTrainGroup) {
		trainGroupMap.remove(inTrainGroup.getId());
	}

	@Override
	public Trip storeTrip(Trip inTrip) {
		if (inTrip.getId()==null) inTrip.setPersistedId(serviceUtility.generateId());
		tripMap.put(inTrip.getId(), inTrip);
		// Two trips with the same number leave only the later one findable by number.
		tripNumberMap.put(inTrip.getNumber(), inTrip);
		return inTrip;
	}

	@Override
	public Trip findTripById(Integer id) {
		return tripMap.get(id);
	}
	
	@Override
	public Trip findTripByNumber(String number) {
		return tripNumberMap.get(number);
	}
	
	@Override
	public CirculationDefinition storeCirculationDefinition(CirculationDefinition inCirculationDef) {
		if (inCirculationDef.getId()==null) inCirculationDef.setPersistedId(serviceUtility.generateId());
		circulationMap.put(inCirculationDef.getId(), inCirculationDef);
		return inCirculationDef;
	}

	@Override
	public CirculationDefinition findCirculationDefinition(Integer id) {
		return circulationMap.get(id);
	}
	

	@Override
	public TripSection storeTripSection(TripSection inTripSection) {
		if (inTripSection.getId()==null) inTripSection.setPersistedId(serviceUtility.generateId());
		tripSectionMap.put(inTripSection.getId(), inTripSection);
		return inTripSection;
	}

	@Override
	public TripSection findTripSection(Integer id) {
		return tripSectionMap.get(id);
	}
	
	@Override
	public Collection<TrainGroup> findAllTrainGroups() {
		// Returns a read-only view of the map's values, so it shows later stores and removals.
		return Collections.unmodifiableCollection(trainGroupMap.values());
	}

	@Override
	public Collection<Trip> findAllTrips() {
		return Collections.unmodifiableCollection(tripMap.values());
	}
	
	@Override
	public Collection<CirculationDefinition> findAllCirculationDefinitions() {
		return Collections.unmodifiableCollection(circulationMap.values());
	}

	@Override
	public Collection<Trip> findAllTrips(Time from, Time to) {
		List<Trip> trips = new ArrayList<Trip>();
		for (Trip trip : tripMap.values()){
			// Both bounds are inclusive; the result is a new list in the map's iteration order,
			// with no sorting.
			if (trip.getStartTime().compareTo(from)>=0 && trip.getStartTime().compareTo(to)<=0) trips.add(trip); 
		}
		return trips;
	}

	private Map<Integer,TrainGroup> trainGroupMap = new HashMap<Integer,TrainGroup>();
	
	private Map<Integer,Trip> tripMap = new HashMap<Integer,Trip>();
	
	private Map<String,Trip> tripNumberMap = new HashMap<String,Trip>();
	
	private Map<Integer,TripSection> tripSectionMap = new HashMap<Integer,TripSection>();
	
	private Map<Integer,CirculationDefinition> circulationMap = new HashMap<Integer,CirculationDefinition>();
	
	private ServiceUtility serviceUtility;


}
