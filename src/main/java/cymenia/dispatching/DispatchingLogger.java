/*
 * Turns dispatching actions into numbered CSV rows. logAction gives each train in the action's
 * state a random slot. It then writes one file per state, holding the action type, the concerned
 * train's slot and every train's resource grant and release offsets, and keeps a SimpleAction
 * snapshot. Pending nodes are passed in separately through logPendingNodes. The two label methods
 * walk all snapshots against those pending nodes, so they must run after the actions and pending
 * nodes have been logged.
 */
package cymenia.dispatching;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.simulation.prediction.ResourceGrantReleaseTime;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

public class DispatchingLogger {
	private Logger LOGGER_STATE;
	private Logger LOGGER_LABEL;
	/**
	 * Width of the slot range used for train indices and label columns; outputActionWithState
	 * raises it when a state holds more trains, so later label rows grow to match.
	 */
	private int MAX_TRAINNUM=40;//the tentative maximum number of trains
	private String prefix;
	/**
	 * Gate checked first by every logging and output method; while false they do nothing.
	 */
	private boolean isLogger=false;

	
	/**
	 * Builds a fresh logger on each call, so snapshots and pending nodes are not shared between
	 * callers.
	 */
	public static DispatchingLogger getInstance() {
		return new DispatchingLogger();
	}
	
	/**
	 * The current date as yyyyMMdd becomes the prefix of every file name this logger opens.
	 */
	protected DispatchingLogger() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		prefix=dateFormat.format(cal.getTime());
	}
	
	public void logAction(Action action) {
		if(!isLogger)return;
		if(action!=null) {
			// The same slot map is used for the state file and stored in the snapshot, so a
			// train's label column matches its position in that action's state rows.
			HashMap<AbstractTrainSimulator,Integer> trainMap=getRandomMap(action.getState().getOccupancy().keySet());
			outputActionWithState(action,trainMap);
			simpleActions.add(new SimpleAction(action.getState().getId(),
					action.getState().getTime(),action.getConcernedTrain(),trainMap));
		}
	}
	
	/**
	 * Shuffles the slots 0..MAX_TRAINNUM-1 and hands them out in the set's iteration order, so
	 * each train gets a distinct random slot; with three trains and 40 slots they might get 17, 4
	 * and 31. A set larger than MAX_TRAINNUM runs past the list, and indices.get throws
	 * IndexOutOfBoundsException.
	 */
	private HashMap<AbstractTrainSimulator,Integer> getRandomMap(Set<AbstractTrainSimulator> set){
		HashMap<AbstractTrainSimulator,Integer> trainMap=new HashMap();
		List<Integer> indices=new ArrayList<Integer>();
		for(int i=0;i<MAX_TRAINNUM;i++)indices.add(i);
		Collections.shuffle(indices);
		int count=0;
		for(AbstractTrainSimulator train:set) {
			trainMap.put(train,indices.get(count));
			count++;
		}
		return trainMap;
	}
	
	/**
	 * Replaces the stored pending nodes with the given list rather than appending, so only the
	 * last list passed reaches the label output.
	 */
	public void logPendingNodes(AbstractTrainSimulator train,List<PendingNode> pendingNodes) {
		if(!isLogger)return;
		pendings=pendingNodes;
	}
	
	public List<PendingNode> getPendings(){
		return pendings;
	}
	
	
	/**
	 * Writes one file per state id, each line being position;value. Row 0 holds the action type,
	 * rows 1 to MAX_TRAINNUM a one-hot of the concerned train's slot, and the rows after them two
	 * values per train and resource.
	 */
	private void outputActionWithState(Action action,HashMap<AbstractTrainSimulator,Integer> trainMap) {
		if(!isLogger)return;
		LOGGER_STATE=LoggerUtility.getLogger("DISP_STATE_"+prefix+"_"+action.getState().getId()+".csv",true);
		StringBuffer sb=new StringBuffer();
		int currentY=0;
		
		sb.append("0;");
		if(action.getActionType()==1) {
			sb.append("0;");
		}else {
			sb.append("1");
		}
		LOGGER_STATE.info(sb.toString());
		currentY++;
		
		sb=new StringBuffer();
		sb.append(currentY+trainMap.get(action.getConcernedTrain()));
		sb.append(";");
		sb.append("1");
		LOGGER_STATE.info(sb.toString());
		// Occupancy rows start after the full one-hot block, at 1+MAX_TRAINNUM, which is 41 with
		// the default limit.
		currentY+=MAX_TRAINNUM;
		
		HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> occupancy=action.getState().getOccupancy();
		// A state with more trains than slots raises the limit for later calls and then throws,
		// leaving only the two header lines in this state's file.
		if(occupancy.size()>MAX_TRAINNUM) {
			MAX_TRAINNUM=occupancy.size();
			throw new IllegalArgumentException();
		}
		
		for(Map.Entry<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> entry:occupancy.entrySet()) {
			AbstractTrainSimulator train=entry.getKey();
			List<ResourceGrantReleaseTime> list=entry.getValue();
			
			int indexTrain=trainMap.get(train);
						
			for(ResourceGrantReleaseTime resourceGrantRelease : list) {
				// Both times become offsets in seconds from the state's time.
				double grantSeconds=resourceGrantRelease.getGrantTime().getDifference(action.getState().getTime()).getTotalSecond();
				double releaseSeconds=resourceGrantRelease.getReleaseTime().getDifference(action.getState().getTime()).getTotalSecond();
				
				if(releaseSeconds<0) continue;//the resource is already released before the state time
				// A block granted before the state time but still held counts from offset 0.
				if(grantSeconds<0)grantSeconds=0;
				
				int indexResource=MicroState.getResourceArrayIndex(resourceGrantRelease.getResource());
				sb=new StringBuffer();
				// Each train owns 2*R consecutive positions for R resources, grant then release
				// per resource; with 10 resources, slot 3 and resource index 4, the grant goes to
				// 41+60+8=109 and the release to 110.
				sb.append(currentY+MicroState.getResources().length*indexTrain*2+indexResource*2);
				sb.append(";");
				sb.append(grantSeconds);
				LOGGER_STATE.info(sb.toString());

				sb=new StringBuffer();
				sb.append(currentY+MicroState.getResources().length*indexTrain*2+indexResource*2+1);
				sb.append(";");
				sb.append(releaseSeconds);
				LOGGER_STATE.info(sb.toString());
			}
		}
	}
	
	
	/**
	 * Writes one line per snapshot: state id, number of trains, number of influenced trains, then
	 * a 0/1 flag per slot marking trains reached from the concerned train through pending nodes
	 * that start after the action's time.
	 */
	public void outputLabelsForInfluencedTrains() {
		if(!isLogger)return;
		LOGGER_LABEL=LoggerUtility.getLogger("DISP_LABEL_"+prefix+".csv",true);
		
		HashMap<AbstractTrainSimulator,List<PendingNode>> pendingMap=getPendingMap();
		
		for(SimpleAction simpleAction:simpleActions) {
			StringBuffer sb=new StringBuffer();
			sb.append(simpleAction.getStateId());
			sb.append(";");
			
			// Sized from the current MAX_TRAINNUM, so the flag count follows any raise made while
			// logging states.
			boolean[] labels=new boolean[MAX_TRAINNUM];
			//all trains that can be influenced by this action.
			HashSet<AbstractTrainSimulator> influencedTrains=getInfluencedTrains(pendingMap, simpleAction);
			for(AbstractTrainSimulator train:influencedTrains) {
				labels[simpleAction.getTrainMap().get(train)]=true;
			}
			
			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");
			sb.append(influencedTrains.size());
			sb.append(";");
			
			for(boolean label:labels) {
				if(label) sb.append("1;");
				else sb.append("0;");
			}
			
			LOGGER_LABEL.info(sb.toString());
		}
	}
	
	/**
	 * For each snapshot with at least two trains, writes the state id, the train count twice and,
	 * per slot, the summed seconds of pending nodes that hinder that slot's train and start after
	 * the action's time; empty slots get 0.0. The file name lacks the underscore after DISP_LABEL,
	 * so this is a separate file from the influenced-train labels.
	 */
	public void outputLabelsForPendingTime() {
		if(!isLogger)return;
		LOGGER_LABEL=LoggerUtility.getLogger("DISP_LABEL"+prefix+".csv",true);
		
		HashMap<AbstractTrainSimulator,List<PendingNode>> pendingMap=getPendingMap();
		
		for(SimpleAction simpleAction:simpleActions) {
			if(simpleAction.getTrainMap().size()<=1)continue;
			
			StringBuffer sb=new StringBuffer();
			sb.append(simpleAction.getStateId());
			sb.append(";");
			
			// Inverts the slot map so the row can be written in slot order; unused slots stay
			// null.
			AbstractTrainSimulator[] trainArray=new AbstractTrainSimulator[MAX_TRAINNUM];
			for(Map.Entry<AbstractTrainSimulator,Integer> entry:simpleAction.getTrainMap().entrySet()) {
				trainArray[entry.getValue()]=entry.getKey();
			}
						
			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");
			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");
			
			for(int i=0;i<MAX_TRAINNUM;i++) {
				double pendingTime=0.0;
				if(trainArray[i]!=null) {
					List<PendingNode> pendingList=pendingMap.get(trainArray[i]);
					if(pendingList!=null) {
						for(PendingNode node:pendingList) {
							// The map lists each node under both of its trains, so the
							// hindered-train check keeps only the nodes where this train waits.
							if(node.getHinderedTrain().equals(trainArray[i]) && node.getStartTime().compareTo(simpleAction.getTime())>0) {
								pendingTime+=node.getDuration().getTotalSecond();
							}
						}
					}
				}
				sb.append(pendingTime);
				sb.append(";");
			}
			LOGGER_LABEL.info(sb.toString());
		}
	}
	
	/**
	 * Indexes every logged pending node under both its hindered train and its hindering train; a
	 * node whose two trains are the same appears twice in that train's list.
	 */
	private HashMap<AbstractTrainSimulator,List<PendingNode>> getPendingMap(){
		HashMap<AbstractTrainSimulator,List<PendingNode>> pendingMap=new HashMap();
		for(PendingNode node:pendings) {
			List<PendingNode> pendingList=pendingMap.get(node.getHinderedTrain());
			if(pendingList==null) {
				pendingList=new ArrayList<>();
				pendingMap.put(node.getHinderedTrain(), pendingList);
			}
			pendingList.add(node);
			pendingList=pendingMap.get(node.getHinderingTrain());
			if(pendingList==null) {
				pendingList=new ArrayList<>();
				pendingMap.put(node.getHinderingTrain(), pendingList);
			}
			pendingList.add(node);
		}
		return pendingMap;
	}
	
	/**
	 * Grows the set from the concerned train to a fixed point. A pending node that starts after
	 * the action's time and joins two trains of this action's state links them, and whenever one
	 * side is in the set the other is added. With A concerned, a node where A hinders B and one
	 * where C hinders B, B is added and then C, possibly in a later pass.
	 */
	private HashSet<AbstractTrainSimulator> getInfluencedTrains(HashMap<AbstractTrainSimulator,List<PendingNode>> pendingMap, SimpleAction simpleAction) {
		HashSet<AbstractTrainSimulator> influencedTrains=new HashSet<>();
		
		influencedTrains.add(simpleAction.getConcernedTrain());
		int lastSize=0;
		// Another pass runs only if the last one added a train, since an addition can make earlier
		// nodes match.
		while(lastSize!=influencedTrains.size()) {
			lastSize=influencedTrains.size();
			for(Map.Entry<AbstractTrainSimulator,List<PendingNode>> entry:pendingMap.entrySet()) {
				for(PendingNode node:entry.getValue()) {
					if(simpleAction.getTrainMap().containsKey(node.getHinderedTrain()) && 
							simpleAction.getTrainMap().containsKey(node.getHinderingTrain()) && 
							node.getStartTime().compareTo(simpleAction.getTime())>0) {
						if(influencedTrains.contains(node.getHinderingTrain())&&!influencedTrains.contains(node.getHinderedTrain())) {
							influencedTrains.add(node.getHinderedTrain());
						}
						if(!influencedTrains.contains(node.getHinderingTrain())&&influencedTrains.contains(node.getHinderedTrain())) {
							influencedTrains.add(node.getHinderingTrain());
						}
					}
				}
			}
		}
		return influencedTrains;
	}
	
	/**
	 * Snapshots appended by logAction, read by both label methods in insertion order.
	 */
	private List<SimpleAction> simpleActions=new ArrayList();
	private List<PendingNode> pendings=new ArrayList();
	
	/**
	 * Keeps only what labelling needs from an action, so labels can be computed after all actions
	 * and pending nodes are in.
	 */
	class SimpleAction{
		private int stateId;
		private Time time;
		private AbstractTrainSimulator concernedTrain;
		private HashMap<AbstractTrainSimulator,Integer> trainMap;
		
		SimpleAction(int id,Time time,AbstractTrainSimulator concernedTrain,HashMap<AbstractTrainSimulator,Integer> trainMap) {
			this.stateId=id;
			this.time=time;
			this.concernedTrain=concernedTrain;
			this.trainMap=trainMap;
		}
		
		public final int getStateId() {
			return stateId;
		}
		public final Time getTime() {
			return time;
		}
		public final AbstractTrainSimulator getConcernedTrain() {
			return concernedTrain;
		}
		public HashMap<AbstractTrainSimulator,Integer> getTrainMap(){
			return trainMap;
		}
		
	}
	
	

	
	
	
}
