/*
 * Turns dispatching actions into the numeric state-action form used by the learning listener. For
 * each train in the action's occupancy, three parallel arrays hold resource indices and grant and
 * release times, measured in seconds from the state's time.
 */
package cymenia.simulation.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.MicroState;
import cymenia.simulation.prediction.ResourceGrantReleaseTime;
import cymenia.simulation.train.AbstractTrainSimulator;

public class Utilities {
	
	public static TFStateAction convert(Action action){
		MicroState state = action.getState();
		
		List<int[]> rIdxList = new ArrayList<int[]>();
		List<float[]> startList = new ArrayList<float[]>();
		List<float[]> endList = new ArrayList<float[]>();
		
		HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> occupancy = state.getOccupancy();
		
		// One entry per train, in HashMap iteration order, which is unspecified; entry i in each
		// of the three lists belongs to the same train, and each array is sized to that train's
		// resource count.
		for(List<ResourceGrantReleaseTime> list: occupancy.values()) {
			int rSize = list.size();
			int rIdxArray[] = new int[rSize];
			float startArray[] = new float[rSize];
			float endArray[] = new float[rSize];
			
			int index = 0;
			for(ResourceGrantReleaseTime element : list) {
				rIdxArray[index] = MicroState.getResourceArrayIndex(element.getResource());
				startArray[index] = (float) element.getGrantTime().getDifference(action.getState().getTime()).getTotalSecond();
				endArray[index] = (float) element.getReleaseTime().getDifference(action.getState().getTime()).getTotalSecond();
				index++;
			}
			rIdxList.add(rIdxArray);
			startList.add(startArray);
			endList.add(endArray);
		}
		return TFStateAction.create(rIdxList, startList, endList);	
	}
	
	public static List<TFStateAction> convert(List<Action> actions){
		List<TFStateAction> tfActions = new ArrayList<TFStateAction>();
		for(Action action : actions) {
			tfActions.add( convert(action));
		}
		return tfActions;
	}
	
	/**
	 * The order is fixed: resource indices, then starts, then ends.
	 */
	public static List convertTFStationActionAsList(TFStateAction stateAction) {
		List list = new ArrayList();
		list.add(stateAction.getResourceIndexList());
		list.add(stateAction.getStartList());
		list.add(stateAction.getEndList());
		return list;
	}
}
