/*
 * Holds one junction as read from the source data: its id, a numeric type, a centre coordinate and
 * the node id reached through each port number.
 */
package cymenia.parser.railsys7.infrastructure.info;

import java.util.HashMap;
import java.util.Map;

import cymenia.units.Coordinate;
import cymenia.units.Length;

public class JunctionInfo {
	/**
	 * Four-port form: type is 3 unless the given type is "dkw" (5) or "ekw" (4), and type must not
	 * be null; ports 1 to 4 take smt, sbt, emt and ebt in that order.
	 */
	public JunctionInfo(String id, String type, String smt, String sbt, String emt,
			String ebt, Coordinate centre) {
		this.id = id;
		this.type = 3;
		
		if (type.equals("dkw")) this.type = 5;
		if (type.equals("ekw")) this.type = 4;
		
		portMap.put(1, smt);
		portMap.put(2, sbt);
		portMap.put(3, emt);
		portMap.put(4, ebt);
		centreCoordinate = centre;
	}
	
	/**
	 * Three-port form with type 2; ports 1 to 3 take start, emt and ebt.
	 */
	public JunctionInfo(String id, String start, String emt,
			String ebt, Coordinate centre) {
		this.id = id;
		this.type = 2;
		
		portMap.put(1, start);
		portMap.put(2, emt);
		portMap.put(3, ebt);
		centreCoordinate = centre;
	}
	
	public String getId() {
		return id;
	}
	public int getType() {
		return type;
	}
	
	/**
	 * node id / Port位置
	 * @return
	 */
	public Map<Integer, String> getPortMap() {
		// Returns the live map, so changes made by callers also change getPortCount.
		return portMap;
	}
	/**
	 * start node から対応Portまで
	 * @return
	 */
	public Map<Integer, Length> getLengthMap() {
		return lengthMap;
	}
	
	public Map<Integer, Coordinate> getCoordinateMap() {
		return coordinateMap;
	}
	public int getPortCount(){
		return portMap.size();
	}
	public Coordinate getCentreCoordinate() {
		return centreCoordinate;
	}
	
	private String id;
	private int type;
	private Map<Integer, String> portMap = new HashMap<Integer, String>();

	private Coordinate centreCoordinate ;
	/**
	 * Both maps start empty; nothing in this class fills them.
	 */
	private Map<Integer, Length> lengthMap = new HashMap<Integer, Length>();
	private Map<Integer, Coordinate> coordinateMap = new HashMap<Integer, Coordinate>();
}
