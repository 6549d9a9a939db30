/*
 * A Py4J dispatching service that runs its own Python script. It keeps the base class's process,
 * port and listener handling, with IDispatchingListener as the Python entry-point interface.
 */
package cymenia.dispatching.services;

import java.io.File;
import java.net.URLDecoder;

import cymenia.simulation.listeners.IDispatchingListener;

public class GlobalGNNRLDispatchingService extends Py4JDispatchingService {
	public static GlobalGNNRLDispatchingService create(String strPythonFileName) {
		return new GlobalGNNRLDispatchingService(strPythonFileName != null ? strPythonFileName : getDefaultPythonFileName());
	}
	
	private GlobalGNNRLDispatchingService(String strPythonFileName) {
		super(strPythonFileName, IDispatchingListener.class);
	}
	
	/**
	 * Joins the URL-decoded location of this class's code source with the script's relative path.
	 * Any failure in the lookup yields null, which create then passes on as the file name.
	 */
	public static String getDefaultPythonFileName() {
		try {
			String url = URLDecoder.decode(GlobalGNNRLDispatchingService.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")			
				+ "cymenia/dispatching/services/pyscripts/" 
				+ "cymenia.dispatching.services.GlobalGNNRLDispatchingService.py";
			File file = new File(url);
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

}
