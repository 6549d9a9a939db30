/*
 * Chooses one action per dispatching decision and feeds each outcome back as
 * reinforcement-learning experience to a listener backed by a Python script. Early decisions are
 * random; later ones mostly take the action with the lowest Q-value from the listener, otherwise
 * the first action, and each Q-learning decision is followed by training rounds. Before every
 * choice, the previous action is stored as an experience whose reward is the change in the
 * dispatcher's total pending seconds.
 */
package cymenia.dispatching.services;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cymenia.dispatching.actions.Action;
import cymenia.simulation.listeners.IRLListener;
import cymenia.simulation.listeners.TFExperience;
import cymenia.simulation.listeners.TFStateAction;
import cymenia.simulation.listeners.Utilities;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
*
* External dispatching service that chooses actions by random exploration,
* greedy FCFS or Q-values computed and trained in an external Python script.
*
*/
	public class GlobalRLDispatchingService extends ExternalDispatchingService {
	
	/**
	 * Create an instance of the service
	 * @param strPythonFileName path of the Python script, or null for the bundled default script
	 * @return the created service
	 */
	public static GlobalRLDispatchingService create(String strPythonFileName) {
		// With no script given, the path points to the bundled script beside this class's code
		// source location, URL-decoded so escapes such as %20 become real characters; any failure
		// is ignored and null is passed on.
		if (strPythonFileName==null) {
			try {
				String url = URLDecoder.decode(GlobalRLDispatchingService.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8") +
						"cymenia/dispatching/services/pyscripts/" + "cymenia.dispatching.services.GlobalRLDispatchingService.py";
				File file = new File(url);
				strPythonFileName = file.getPath();
			}
			catch (Exception e) {}
		}
		return new GlobalRLDispatchingService(strPythonFileName);
		
	}
	
	private GlobalRLDispatchingService(String strPythonFileName) {
		super(strPythonFileName, IRLListener.class);
	}
	
	
	/**
	 * Call the external service for determining the action. 
	 */
	@Override
	public int determineAction(List<Action> actions, Collection<AbstractTrainSimulator> conflictTrains) {
		Map<Action, Double> actionQMap = new  HashMap<Action, Double>();
		double minQ = Double.MAX_VALUE;
		int index = -1;
		
		// Because the test is <=, the default of 50 makes steps 0 to 50 random, which is 51
		// decisions; actions must not be empty, since nextInt(0) throws and the chosen index is
		// read back.
		if (step <= this.preTrainingSteps) {
			Random idxRandom = new Random();
			index = idxRandom.nextInt(actions.size());
			System.out.println("Step " + step + " :Dispatched by" + " random " + actions.get(index).getActionType());
		}
		else {
			double random = (new Random()).nextDouble();
			// With greedy at 0.95, a draw of 0.95 or more, about one decision in twenty, takes the
			// first action; the rest use Q-values.
			if (random>=greedy) {
				index = 0;
				System.out.println("Step " + step + " :Dispatched by" + " greedy FCFS " + actions.get(index).getActionType());
			}	
			else {
				System.out.print("Step " + step +  ": Dispatched by" + " Q-Learning, Action Size: " + actions.size());
				List<Double> qValues = null;
				try {
					qValues = calculateQValues(Utilities.convert(actions), true);				
					
					if (qValues!= null) {
						for(int i=0; i< actions.size(); i++) {
							Action action = actions.get(i);		
							double q = qValues.get(i);
							actionQMap.put(action, q);
							// The lowest Q wins, matching a reward that grows with pending
							// seconds; for Q-values 3.2, 1.5 and 2.0 the index ends at 1.
							if (q < minQ) {
								minQ = q;
								index = i;
							}
						}	
						System.out.println(" Result: " + actions.get(index).getActionType());
					} else {
						index = 0;
						System.out.println(" Result (using default value): " + actions.get(index).getActionType());
					}
					
					if(listener instanceof IRLListener) {
						// Each Q-learning decision runs trainingEpcoh rounds, 10 by default; a
						// failed round prints a loss of -1 and the loop goes on.
						for(int i=0; i< this.trainingEpcoh; i++) {
							try {
								double loss = ((IRLListener)listener).doTraining();
								System.out.println("Loss = " +loss);
							}
							catch(Exception e) {
								System.out.println("Loss = " +-1);
							}
						}	
					}
				}
				catch(Exception e) {
					// Any failure while computing Q-values or training falls back to the first
					// action.
					index=0;
					System.out.println(" Result (using default value): " + actions.get(index).getActionType());
				}
				
			}		
		}
		
		// save must run before lastAction and lastPendingInSeconds are overwritten, because the
		// experience it builds uses the previous action and its pending total.
		this.save(actions);
		lastAction = actions.get(index);
		this.lastPendingInSeconds = this.dispatcher.getTotalPendingSeconds();
		step++;
		return index;
	}
	
	private void save(List<Action> actions) {
		// Reward is the current pending total minus the total when the previous action was chosen,
		// so 120 then 150 seconds gives 30; the next state-actions are the current candidates.
		if (lastAction != null) { // not the beginning step
			TFExperience experience = TFExperience.create(
					Utilities.convert(lastAction), 
					this.dispatcher.getTotalPendingSeconds() - this.lastPendingInSeconds, 
					Utilities.convert(actions));
			this.addExperience(experience);
		}	
	}
	
	
	private double calculateQ(TFStateAction stateAction, boolean fromMainQN) {
		List<TFStateAction> list = new ArrayList<TFStateAction>();
		list.add(stateAction);
		return calculateQValues(list, fromMainQN).get(0);
	}
	
	/**
	 * Splits the state-actions into three parallel lists, so position i in each belongs to one
	 * candidate, and the caller reads the result by that same position.
	 */
	private List<Double> calculateQValues(List<TFStateAction> stateActions, boolean fromMainQN) {
		List<List<int[]>> resourceIndexList = new ArrayList<>();
		List<List<float[]>> startList = new ArrayList<>();
		List<List<float[]>> endList = new ArrayList<>();
		
		for(TFStateAction stateAction : stateActions) {
			resourceIndexList.add(stateAction.getResourceIndexList());
			startList.add(stateAction.getStartList());
			endList.add(stateAction.getEndList());
		}
		
		return ((IRLListener)listener).calculateQVlaues(resourceIndexList, startList, endList, fromMainQN);
	}
	

	
	private void addExperience(TFExperience experience) {
		// Each state-action becomes a three-element list of resource indices, start offsets and
		// end offsets, the form the listener takes.
		List s_a = Utilities.convertTFStationActionAsList(experience.getStateAction());
	
		List<List> nextStateActions = new	ArrayList<List> ();
		for( TFStateAction sa : experience.getNextStateActions()) {
			nextStateActions.add( Utilities.convertTFStationActionAsList(sa));
		}
		((IRLListener) listener).addExperience(s_a, experience.getReward(), nextStateActions);	
	}
	
	/**
	 * Standalone check against another bundled script: starts the service, adds one generated
	 * experience, prints 100 single Q-values or their exceptions, then stops; the experiments are
	 * skipped when no listener exists.
	 */
	public static void main(String[] args) {    		
		String strPythonFileName = null;
		try {
			String url = URLDecoder.decode(GlobalRLDispatchingService.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8") +
					"cymenia/dispatching/services/pyscripts/" + "RLDispatchingScript.py";
			File file = new File(url);
			strPythonFileName = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		GlobalRLDispatchingService commService = GlobalRLDispatchingService.create(strPythonFileName);
  		commService.start();
  		if (commService.listener !=null) {
  			
  			// Experiment 1: give a simulated experience
  			TFExperience exp = DataGenerater.generateExperience(2, 13f, 15f);
  			commService.addExperience(exp);
  			System.out.println("Experience is added.");
  			
  			// Experiment 2: test Q Values
  			int NUM = 100;
  	  	
  	  		for (int i=0; i< NUM; i++) {
  	  			try {
  	  				TFStateAction sa = DataGenerater.generateStateAction(2, 13f, 15f);
  	  	    		System.out.print(i + " ");
  	  		  		double q = commService.calculateQ(sa, true);
  	  		  		System.out.println(q);
  	  			}
  	  			catch(Exception e) {
  	  				System.out.println(e);
  	  			}
  	  		}
  			
  		}
  		commService.stop();
  		
	}
	
		
	/**
	 * Pending total at the last decision, then random-step count, decision counter, training
	 * rounds per Q-learning decision and exploitation threshold.
	 */
	private double lastPendingInSeconds = 0;
	private int preTrainingSteps = 50;
	private int step = 0;
	private int trainingEpcoh= 10;
	private double greedy = 0.95;
	private Action lastAction;

	
	
}
