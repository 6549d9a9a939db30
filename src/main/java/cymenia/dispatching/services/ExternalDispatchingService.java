package cymenia.dispatching.services;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import py4j.ClientServer;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.IDispatchingService;
import cymenia.dispatching.actions.Action;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.listeners.IDispatchingListener;
import cymenia.simulation.listeners.Utilities;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
*
* Dispatching service that delegates the choice of the dispatching action
* to an external Python script, connected through py4j.
*
*/
	public class ExternalDispatchingService implements IDispatchingService{
	
	/**
	 * Create an instance of the service
	 * @param strPythonFileName path of the Python script, or null for the bundled default script
	 * @return the created service
	 */
	public static ExternalDispatchingService create(String strPythonFileName, SingleSimulationManager simulator) {
		if (strPythonFileName==null) {
			try {
				String url = URLDecoder.decode(ExternalDispatchingService.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8") +
						"cymenia/dispatching/services/pyscripts/" + "cymenia.dispatching.services.ExternalDispatchingService.py";
						File file = new File(url);
						strPythonFileName = file.getPath();
			}
			catch (Exception e) {}
		}
		return new ExternalDispatchingService(strPythonFileName, simulator);
		
	}
	
	private ExternalDispatchingService(String strPythonFileName, SingleSimulationManager simulator) {
		this.pythonFileName = strPythonFileName;
		this.listenerClass = IDispatchingListener.class;
		this.simulator = simulator;		
	}
	
	protected ExternalDispatchingService(String strPythonFileName, Class listenCls) {
		this.pythonFileName = strPythonFileName;
		this.listenerClass = listenCls;
	}

	/**
	 * Python Process
	 */
	private Process pyScriptProcess;

	/**
	 * Start the external service
	 */
	@Override
	public void start() {
		// start the python script (create a server entry point inside
		try {
			ProcessBuilder pb = new ProcessBuilder("python", pythonFileName);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
			pyScriptProcess = pb.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// initialize the client side server
		clientserver = new ClientServer(null);
		System.out.println("Init " + this.getServiceName() + " ...");
		listener = (IDispatchingListener)clientserver.getPythonServerEntryPoint(new Class[] {listenerClass} );
		// Synchronize with the Python Script, while it runs
		while (!this.isStarted && pyScriptProcess != null && pyScriptProcess.isAlive()) {
			try {
				System.out.println("Wait for initialization of " + this.getServiceName() + " ...");	
				this.isStarted = listener.isInitialized();
			} catch (Exception e) {
				continue;
			}
		}
			
		listener.setSimulator(simulator);
		
		System.out.println("Initialization of " + this.getServiceName() + " accomplished");
	}
	
		
	private String getServiceName() {
		return this.getClass().getSimpleName();
	}
	
	void setDispatchingSystem(DispatchingSystem dispatcher) {
		this.dispatcher = dispatcher;		
	}
	
	/**
	 * Stop the external service
	 */
	@Override
	public void stop() {
		clientserver.shutdown();
		if (pyScriptProcess != null) {
			pyScriptProcess.destroy();
		}	
		isStarted = false;
		System.out.println("The " + this.getServiceName() + " is stoped.");
	}
	
	/**
	 * Call the external service for determining the action. 
	 */
	@Override
	public int determineAction(List<Action> actions, Collection<AbstractTrainSimulator> conflictTrains) {
		List<List> stateActions = new ArrayList<>();
		for(Action action : actions) {
			stateActions.add( Utilities.convertTFStationActionAsList(Utilities.convert(action)));
		}
		int index = listener.determineAction(stateActions, conflictTrains);		
		System.out.println(this.getServiceName() +" with action " +index);
		return index;
	}
	
	
	@Override
	public boolean isStarted() {

		return isStarted;
	}
		
	
	
	private boolean isStarted = false;
	protected DispatchingSystem dispatcher;
	protected IDispatchingListener listener;
	private Class listenerClass;
	private String pythonFileName;
	private ClientServer clientserver;
	protected SingleSimulationManager simulator;
	
}
