/*
 * Builds a dispatching system around an external dispatching service, either through that
 * service's own static factory or through a factory found by class name at run time. Both paths
 * end in the private constructor, which links service and system in both directions.
 */
package cymenia.dispatching.services;

import java.lang.reflect.Method;

import cymenia.dispatching.DispatchingSystem;
import cymenia.simulation.SingleSimulationManager;

public class ExternalDispatchingSystem extends DispatchingSystem {
	public static ExternalDispatchingSystem getInstance(String strPythonFileName, SingleSimulationManager simulator) {
		ExternalDispatchingService  svc = ExternalDispatchingService.create(strPythonFileName, simulator);
		ExternalDispatchingSystem dispatcher  = new ExternalDispatchingSystem(svc);
		return dispatcher;
	}
	
	public static ExternalDispatchingSystem getInstanceFromServiceClass(String serviceClassName, String strPythonFileName, SingleSimulationManager simulator) {
		try {
			// The named class must offer a public static create(String, SingleSimulationManager);
			// any failure in lookup, invocation or cast is printed, and null is returned instead
			// of an exception.
			Class serviceClass=  Class.forName(serviceClassName);
			Method method = serviceClass.getMethod("create", String.class, SingleSimulationManager.class);
			ExternalDispatchingService service = (ExternalDispatchingService) method.invoke(null, strPythonFileName, simulator);		
			return new ExternalDispatchingSystem(service);	
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	private ExternalDispatchingSystem(ExternalDispatchingService dispatchingService) {
		super(dispatchingService);
		dispatchingService.setDispatchingSystem(this);
	}
	
	

}
