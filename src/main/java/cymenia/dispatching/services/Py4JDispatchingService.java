/*
 * Hands dispatching decisions to a Python script over Py4J. start launches the script with two
 * port numbers, opens a ClientServer on those ports, gets a proxy for the script's entry point
 * typed as the listener interface, and polls it until it is ready. saveAction, training and
 * determineAction then forward to that proxy, and stop closes the connection and ends the process.
 * start must run before the other calls, since they use the listener and client server it sets.
 */
package cymenia.dispatching.services;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import py4j.ClientServer;
import py4j.GatewayServer;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.IDispatchingService;
import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.State;
import cymenia.simulation.listeners.IDispatchingListener;
import cymenia.units.Duration;

public class Py4JDispatchingService implements IDispatchingService {
	/**
	 * A null file name falls back to the script found next to the code source.
	 */
	public static Py4JDispatchingService create(String strPythonFileName) {
		return new Py4JDispatchingService(strPythonFileName != null ? strPythonFileName : getDefaultPythonFileName());
	}
	
	public static String getDefaultPythonFileName() {
		try {
			String url = URLDecoder.decode(Py4JDispatchingService.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")			
				+ "cymenia/dispatching/services/pyscripts/" 
				+ "cymenia.dispatching.services.Py4JDispatchingService.py";
			File file = new File(url);
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	private Py4JDispatchingService(String strPythonFileName) {
		pythonFileName = strPythonFileName;
		listenerClass = IDispatchingListener.class;
	}
	
	/**
	 * For subclasses that use another script and, if they choose, another listener interface for
	 * the Python entry point.
	 */
	protected Py4JDispatchingService(String strPythonFileName, Class listenCls) {
		pythonFileName = strPythonFileName;
		listenerClass = listenCls;
	}
	
	@Override
	public void start() {
		// A listener that already reports it is ready means start ran before, so the process and
		// connection are left as they are.
		if (listener != null) {
			if (listener.has_initialized())
				return;
		}
		// the gateway holds 25333 (and its Python callbacks 25334): the service's ClientServer takes the next two ports
		int javaPort = Integer.getInteger("cymenia.dispatching.port", GatewayServer.DEFAULT_PORT + 2);
		try {
			// The script receives the Java port first, then the Python port, as arguments.
			ProcessBuilder pb = new ProcessBuilder("python", pythonFileName, String.valueOf(javaPort), String.valueOf(javaPort + 1));
			// the script's output goes to this console (a pipe nobody reads would fill and stop it); its input stays a pipe
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
			pyScriptProcess = pb.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clientserver = new ClientServer.ClientServerBuilder().javaPort(javaPort).pythonPort(javaPort + 1).build();
		System.out.println("Init " + getServiceName() + " ...");
		listener = (IDispatchingListener) clientserver.getPythonServerEntryPoint( new Class[]{ listenerClass });
		// poll until the Python side reports it is ready (its server is not listening before the script has started)
		while (pyScriptProcess != null && pyScriptProcess.isAlive()) {
			try {
				if (listener.has_initialized())
					break;
				System.out.println("Wait for initialization of " + getServiceName() + " ...");	
			} catch (Exception e) {
				// not listening yet
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}

		System.out.println("Initialization of " + getServiceName() + " accomplished");
	}

	private String getServiceName() {
		return getClass().getSimpleName();
	}
	
	void setDispatchingSystem(DispatchingSystem dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	@Override
	public void stop() {
		// Needs a prior start, since clientserver is only set there. Clearing listener lets a
		// later start relaunch everything.
		clientserver.shutdown();
		if (pyScriptProcess != null) {
			pyScriptProcess.destroy();			
		}
		listener = null;
		System.out.println("The " + getServiceName() + " is stoped.");
	}

	@Override
	public void saveAction(Action action, Duration currentPending) {
		// Forwards to Python first, then logs the state id and time. step counts saved actions and
		// numbers the log lines of determineAction.
		listener.save_action(action, currentPending);
		StringBuffer sb = new StringBuffer( action.getState().getId().toString());
		sb.append(": ");
		sb.append(action.getState().getTime().toString());
		if (action.getTypeId() == Action.END) {
			sb.append(" End of epoch");
		}
		System.out.println(sb.toString());
		step ++;
	}
	@Override
	public void training() {
		listener.training();
	}
	@Override
	public Action determineAction(State state, List<Action> actions) {
		// A single candidate is returned without asking Python; otherwise the script returns an
		// index into actions. An empty list makes get(0) throw.
		Action action = actions.get(0);
		if (actions.size() > 1) {
		 	action = actions.get(listener.determine_action(state, actions));
			System.out.println("Step " + step + " : " + "Dispatching Result: " + action.getTypeId());
		} else {
			System.out.println("Step " + step + " : FCFS " + "no need dispatching");			
		}
		return action;
	}

	private ClientServer clientserver;
	private Class listenerClass;
	private String pythonFileName;
	private Process pyScriptProcess;
	/**
	 * Set by Py4JDispatchingSystem's constructor, and left null for a service used without one.
	 */
	protected DispatchingSystem dispatcher;
	protected IDispatchingListener listener;
	protected int step = 0;


}
