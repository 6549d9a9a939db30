/*
 * Holds a snapshot of predicted resource occupancy at one time: for each train, the ordered list
 * of grant and release times of the resources it blocks. Static tables filled by initializeState
 * fix the resource and train order and give each resource its array index. setOccupancy builds a
 * state from a predictor. shift derives a new state at the same time in which trains named in
 * conflicts have their blocking times pushed back from the conflicting resource onward.
 */
package cymenia.dispatching.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.prediction.ResourceGrantReleaseTime;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class MicroState extends IdObject{
	
	/**
	 * Ids come from a static counter that starts at 0 and grows by one for every state created.
	 */
	public static MicroState create(Time time) {
		return new MicroState(generateId(), time);
	}
	
	private MicroState(int id, Time time) {
		this.id=id;
		this.time=time;
	}
	
	/**
	 * Must run before setOccupancy and getResourceArrayIndex. The index maps are added to, not
	 * cleared, so calling it again keeps entries from earlier arrays.
	 */
	public static void initializeState(IInfrastructureResource[] resources, AbstractTrainSimulator[] trains) {
		MicroState.resources=resources;
		MicroState.trains=trains;
		for(int i=0;i<resources.length;i++) {
			resourceIndexMap.put(resources[i], i);
		}
		for(int i=0;i<trains.length;i++) {
			trainIndexMap.put(trains[i], i);
		}		
	}
	
	public static IInfrastructureResource[] getResources(){
		return resources;
	}
	
	/**
	 * Each train of the old state gets at most one shift, from the first conflict in the list that
	 * names it. With giveUp set, the train it waits for keeps its times and the others move by
	 * giveUp's overlap. Without it, the concerned train keeps its times and a conflict's next or
	 * first train moves by that conflict's overlap for its side. Trains matched by no conflict
	 * keep the same list object as the old state.
	 */
	public static MicroState shift(MicroState state, AbstractTrainSimulator concernedTrain, List<OccupancyConflict> conflicts, OccupancyConflict giveUp) {
		
		MicroState newState=create(state.getTime());
		newState.occupancyMap=new HashMap<>();
		
		for(AbstractTrainSimulator train:state.getOccupancy().keySet()) {
			
			boolean isAdded=false;
			
			for(OccupancyConflict conflict:conflicts) {
				if(giveUp!=null) {
					// The flag tells giveUp whether the concerned train is its first train, and
					// waitFor is whichever of giveUp's two trains is the other one.
					Duration shiftDuration=giveUp.getOverlapingTime(giveUp.getFirstTrain().equals(concernedTrain));
					AbstractTrainSimulator waitFor=giveUp.getFirstTrain().equals(concernedTrain)?giveUp.getNextTrain():giveUp.getFirstTrain();
					if(train.equals(waitFor))
						break;
					else {
						if(train.equals(conflict.getFirstTrain())) {
							
							newState.occupancyMap.put(train, 
									shiftBlockTime(state.occupancyMap.get(train),
									conflict.getAttributeFirst().getResource(), shiftDuration));
							isAdded=true;
							break;
						}else if(train.equals(conflict.getNextTrain())) {
							
							newState.occupancyMap.put(train, 
									shiftBlockTime(state.occupancyMap.get(train),
									conflict.getAttributeNext().getResource(), shiftDuration));
							isAdded=true;
							break;
						}
					}
				}else {
					if(train.equals(concernedTrain))
						break;
					else {
						if(conflict.getNextTrain().equals(train)) {
							
							newState.occupancyMap.put(train, 
									shiftBlockTime(state.occupancyMap.get(train),
									conflict.getAttributeNext().getResource(), conflict.getOverlapingTime(true)));
							isAdded=true;
							break;
						}else if(conflict.getFirstTrain().equals(train)) {
							
							newState.occupancyMap.put(train, 
									shiftBlockTime(state.occupancyMap.get(train),
									conflict.getAttributeFirst().getResource(), conflict.getOverlapingTime(false)));
							isAdded=true;
							break;
						}
					}
				}
			}
			
			if(!isAdded)
				newState.occupancyMap.put(train, state.occupancyMap.get(train));
		}
		
		return newState;
	}
	
	
	
	/**
	 * Copies the list, leaving entries before the first one on the given resource as they are and
	 * moving that entry and all after it by shiftDuration. With blocks r1 10-20, r2 20-30, r3
	 * 30-40, resource r2 and a shift of 5, the result is r1 10-20, r2 25-35, r3 35-45; if the
	 * resource is absent nothing moves.
	 */
	private static List<ResourceGrantReleaseTime> shiftBlockTime(List<ResourceGrantReleaseTime> blockingTime, IInfrastructureResource resource, Duration shiftDuration){
		List<ResourceGrantReleaseTime> list=new ArrayList();
		boolean isShiftStarted=false;
		
		for(ResourceGrantReleaseTime rrt : blockingTime) {
			if(rrt.getResource().equals(resource))
				isShiftStarted=true;
			
			if(isShiftStarted) {
				list.add(new ResourceGrantReleaseTime(rrt.getResource(),rrt.getGrantTime().add(shiftDuration),rrt.getReleaseTime().add(shiftDuration)));
			}else {
				list.add(rrt);
			}
		}
		
		return list;
	}
	

	public Time getTime() {
		return time;
	}
	
	/**
	 * Builds the occupancy from the predicted blocking times of the trains.
	 * 
	 * @param trainRunPredictor
	 */
	public void setOccupancy(TrainRunPredictor trainRunPredictor) {
		// Replaces any earlier occupancy; trains whose status is 3 or whose predicted stairway is
		// null get no entry.
		occupancyMap=new HashMap();
		
		for (AbstractTrainSimulator train : trains) {
			if(train.getTrain().getStatus()!=3) {
				List<PartialRouteResource> blockingTime=trainRunPredictor.getBlockingTimeStairway(train);
				
				if(blockingTime!=null) {
					List<ResourceGrantReleaseTime> list=new ArrayList();
					occupancyMap.put(train, list);
					
					for(PartialRouteResource resource : blockingTime) {
						list.add(new ResourceGrantReleaseTime(resource,resource.getGrantTime(),resource.getReleaseTime()));
					}
				}
			}
		}
	}
	
	public HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> getOccupancy() {
		return occupancyMap;
	}
	
	/**
	 * Unboxes the stored index, so a resource not registered by initializeState throws
	 * NullPointerException.
	 */
	public static int getResourceArrayIndex(IInfrastructureResource resource) {
		return resourceIndexMap.get(resource);
	}
	
	private static int generateId() {
		return GENERATED_ID++;
	}

	
	private Time time;
	private HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> occupancyMap;
	
	private static int GENERATED_ID=0;
	private static final long serialVersionUID = 1L;
	
	private static IInfrastructureResource[] resources=null;
	private static AbstractTrainSimulator[] trains=null;
	private static HashMap<IInfrastructureResource,Integer> resourceIndexMap=new HashMap();
	private static HashMap<AbstractTrainSimulator,Integer> trainIndexMap=new HashMap();


	
}
