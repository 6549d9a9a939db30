/*
 * Sends dispatching data from the simulation to an external receiver through the inherited message
 * communicator. DispatchingSystem creates one instance via getInstance and calls
 * sendOccupancyMessages with a train's predicted resource occupancies. That method groups the
 * occupancies per route and adds a snapshot of every active train taken from the dispatching
 * system's predictor. It then hands the combined OccupancyMessage to sendToRadioLib. Sending does
 * nothing until the inherited isInitialized flag is set.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import messages.TrainMetaT;

import cymenia.dispatching.reinforcement.Action;
import cymenia.messages.OccupancyMessage;
import cymenia.messages.ResourceOccupancyMessage;
import cymenia.messages.communication.MessageCommunicator;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Coordinate;
import cymenia.units.Time;

public class DispachingCommunicator extends MessageCommunicator{

	/**
	 * Gives access to the train run predictor, whose keys decide which trains appear in each
	 * snapshot.
	 */
	private DispatchingSystem dispatching;	

	public static DispachingCommunicator getInstance(String name, DispatchingSystem disp)
	{
		DispachingCommunicator comm = new DispachingCommunicator(name, disp);
		
		return comm;
	}
	/**
	 * @param name of the communicator
	 * @param disp is the corresponding dispatching system
	 */
	private DispachingCommunicator(String name, DispatchingSystem disp) {
		super(name);
		dispatching = disp;
	}
	
	public void sendDispatchingMessage(RequestResourceEvent requestEvent, Time time, Action action)
	{	
		
		if(!isInitialized)
			return;
	}
	
	/**
	 * Sends the message the RadioLib.
	 * 
	 * @param time of the occupancy
	 * @param train of the occupancy
	 * @param bsw is the list of predicted resource occupancies of the train
	 */
	public void sendOccupancyMessages(Time time,AbstractTrainSimulator train, List<ResourceOccupancy> bsw)
	{
		// the predictor holds no blocking time stairway of a moving block train
		if(!isInitialized || bsw == null)
			return;

		// Times are sent as whole milliseconds since 0:00:00; the cast drops any fraction.
		long timestamp = (long) time.getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
		
		int lastRouteId = -1;
		long start = -1;
		long release = -1;

		// The circulation id, when present, replaces the trip id as the train id; the trip id is
		// still sent separately in the message.
		int trainId =  train.getTripSection().getTrip().getId();
		if(train.getTripSection().getTrip().getCirculationDef()!=null){
			trainId =  train.getTripSection().getTrip().getCirculationDef().getId();
		}
		
		ArrayList<ResourceOccupancyMessage> irMessageList = new ArrayList<ResourceOccupancyMessage>();
		// Consecutive occupancies of the same route merge into one message: start is the grant
		// time of the first, release the release time of the last. For routes A, A, B this yields
		// two messages, one for A and one for B.
		for (ResourceOccupancy occupancy : bsw) {
			int currentRouteId = ((PartialRouteResource)occupancy.getResource()).getPartialRoute().getRoute().getId();

			// to change the route set the new start time or release all
			if(lastRouteId != currentRouteId){
				// skip the first hold
				if(lastRouteId != -1){
					irMessageList.add(new ResourceOccupancyMessage(trainId, lastRouteId, start, release));
				}
				
				// set new time and route id
				start = (long) occupancy.getGrantTime().getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
				lastRouteId = currentRouteId;
			}
			
			// set release time
			release = (long) occupancy.getReleaseTime().getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
			
		}
		// Flushes the last route group. With an empty list, this message carries route id -1 and
		// start and release of -1.
		irMessageList.add(new ResourceOccupancyMessage(trainId, lastRouteId, start, release));
		sendToRadioLib(new OccupancyMessage(trainId, train.getTripSection().getTrip().getId(), timestamp, irMessageList, genertateTrainInformation()));
	}
	
	/**
	 * Builds one entry per ACTIVE train known to the predictor, with its position, speed in metres
	 * per second and heading.
	 */
	private ArrayList<TrainMetaT> genertateTrainInformation() {
		ArrayList<TrainMetaT> list = new ArrayList<>();
		
		Set<AbstractTrainSimulator> trainSet = dispatching.getTrainRunPredictor().getPredictiedBlockingTimeMap().keySet();
		for (AbstractTrainSimulator train : trainSet) {
			if(train.getTrain().getStatus()==SimpleTrain.ACTIVE){
				TrainDynamics dynamics = train.getRunningDynamics();
								
				// Requires at least one coordinate. Position comes from the first point, and
				// heading from the vector from the first to the last point, in radians via atan2.
				List<Coordinate> coordinates = train.getLastCoordinates(dynamics.getTime());
				Coordinate coordinateFirst =coordinates.get(0);
				Coordinate coordinateLast =coordinates.get(coordinates.size()-1);
				Double[] coorArray = getCoordinates(coordinateFirst.getX(), coordinateFirst.getY());
				double direction = Math.atan2(coordinateLast.getY()-coordinateFirst.getY(), coordinateLast.getX()-coordinateFirst.getX());
				
				int trainId = train.getTripSection().getTrip().getId();
				if(train.getTripSection().getTrip().getCirculationDef()!=null)
					trainId = train.getTripSection().getTrip().getCirculationDef().getId();
				
				TrainMetaT trainMeta = new TrainMetaT(trainId, 
						train.getTripSection().getTrip().getId(), coorArray, dynamics.getVelocity().getMeterPerSecond(), direction);
				
				list.add(trainMeta);
						
			}
		}		
		return list;
	}
	
	/**
	 * Shifts and scales each axis linearly. For example, x = 0 gives 2100 * 38000 / 4300, about
	 * 18558.1, and y = 0 gives 2000 * 42200 / 4000 = 21100.
	 */
	private Double[] getCoordinates(double x, double y){
		double coorX = (x + 2100) * (double)38000/(double)4300;
		double coorY = (y + 2000) * (double)42200/(double)4000;
		
		Double[] coorArray = {coorX, coorY};
		return coorArray;
	}
}
