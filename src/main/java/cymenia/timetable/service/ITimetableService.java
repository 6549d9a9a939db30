/*
 * Declares storing and lookup of train groups, trips, trip sections and circulation definitions;
 * stored objects are found again by id, trips also by number or by a start-time window.
 */
package cymenia.timetable.service;

import java.util.Collection;

import cymenia.timetable.dto.CirculationDefinition;
import cymenia.timetable.dto.TrainGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

public interface ITimetableService {

	TrainGroup storeTrainGroup(TrainGroup trainGroup);
	
	void removeTrainGroup(TrainGroup trainGroup);
	
	Trip storeTrip(Trip trip);
	
	Trip findTripById(Integer id);
	
	Trip findTripByNumber(String number);
	
	TripSection storeTripSection(TripSection tripSection);
	
	TripSection findTripSection(Integer id);
	
	Collection<TrainGroup> findAllTrainGroups();
	
	Collection<Trip> findAllTrips();
	
	/**
	 * The implementation here includes trips starting exactly at either bound.
	 */
	Collection<Trip> findAllTrips(Time from, Time to);
	
	Collection<CirculationDefinition> findAllCirculationDefinitions();
	
	CirculationDefinition storeCirculationDefinition(CirculationDefinition circulationDefinition);

	CirculationDefinition findCirculationDefinition(Integer id);

}
