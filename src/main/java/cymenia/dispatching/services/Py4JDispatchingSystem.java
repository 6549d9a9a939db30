/*
 * A DispatchingSystem driven by a Py4JDispatchingService. The constructor links the service back
 * to the new system so the service can reach it.
 */
package cymenia.dispatching.services;

import java.lang.reflect.Method;

import cymenia.dispatching.DispatchingSystem;

public class Py4JDispatchingSystem extends DispatchingSystem {

	public static Py4JDispatchingSystem getDefaultInstance(String strPythonFileName) {
		Py4JDispatchingService svc = Py4JDispatchingService.create(strPythonFileName);
		Py4JDispatchingSystem dispatcher = new Py4JDispatchingSystem(svc);
        return dispatcher;		
	}
	
	// the service class is expected to provide a static create(String) factory
	public static Py4JDispatchingSystem getInstance(String serviceClassName, String strPythonFileName) {
		try {
			Class serviceClass = Class.forName(serviceClassName);
			Method method = serviceClass.getMethod("create", String.class);
			Py4JDispatchingService service = (Py4JDispatchingService) method.invoke(null, strPythonFileName);
			return new Py4JDispatchingSystem(service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private Py4JDispatchingSystem(Py4JDispatchingService dispatchingService) {
		super(dispatchingService);
		// Package-private setter, reachable here because both classes share a package.
		dispatchingService.setDispatchingSystem(this);
	}



}
