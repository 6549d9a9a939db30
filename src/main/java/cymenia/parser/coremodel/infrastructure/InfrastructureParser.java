/*
 * Builds a rail network from a folder of semicolon-separated CSV files: lines, stations,
 * junctions, tracks, ports, link geometries, signals, station borders, block-section routes and
 * station routes, each stored through the utility's services. parse runs one reader per file in a
 * fixed order, because later readers look up names in lineMap, stationMap and elementMap, or
 * coordinates in portMap, that earlier readers filled. When block_section.csv or station_route.csv
 * is absent, block sections are generated by walking from each main signal across neighbouring
 * elements, and station routes by searching edge graphs between station borders. createEmpty
 * writes header-only files.
 */
package cymenia.parser.coremodel.infrastructure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.utilities.GraphObject;
import cymenia.infrastructure.utilities.RouteSearcher;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Only this instance's readers fill the maps below. Most readers run before the one that fills
 * their map find nothing and silently skip their rows.
 */
public class InfrastructureParser {
	private IInfrastructureServiceUtility utility;
	private Network network;
	
	/**
	 * Keyed by the stored line's name; a repeated name replaces the earlier entry, so references
	 * resolve to the last such row.
	 */
	private HashMap<String, Line> lineMap = new HashMap<String, Line>();
	private HashMap<String, Station> stationMap = new HashMap<String, Station>();
	/**
	 * Holds junctions and tracks together by name, since ports, links, geometries, signals,
	 * borders and routes can sit on either kind.
	 */
	private HashMap<String, InfrastructureElement> elementMap = new HashMap<String, InfrastructureElement>();
	
	/**
	 * Groups ports by coordinate so setNeighbour can connect two ports placed at the same point.
	 */
	private HashMap<Coordinate, List<Port>> portMap = new HashMap<Coordinate, List<Port>>();
	
	private String filePath;
	
	/**
	 * Shared across all stations in generateStationRoutes, so generated edges get distinct
	 * persisted ids within this instance.
	 */
	private int persistedEdgeId = 0;
	
	/**
	 * Get the instance of the parser.
	 * @param utility The utility
	 * @param fullFilePath the folder containing the CSV files.
	 * @return a new parser instance.
	 */
	public static InfrastructureParser getInstance(IInfrastructureServiceUtility utility, String fullFilePath){
		return new InfrastructureParser(utility, fullFilePath);
	}
	
	private InfrastructureParser(IInfrastructureServiceUtility utility, String fullFilePath){
		this.utility = utility;
		this.filePath = fullFilePath;
		// The network is stored before any file is read, so it exists in the service even when
		// parse later fails.
		this.network = Network.createNetwork(null, "");
		this.utility.getNetworkService().storeNetwork(this.network);
	}
	
	/**
	 * Parse from the CSV files.
	 * @return true, if success; false, otherwise.
	 */
	public boolean parse(){
		// The order carries the dependencies: line_station needs lines and stations, junction
		// links need junctions, ports need all elements, neighbours need ports, geometries follow
		// the default link geometries, and block sections need signals. The && chain stops at the
		// first false step and keeps what earlier steps stored; unchecked exceptions from some
		// readers propagate instead.
		if(parseLine() && parseStation() && parseLineStation() &&
				parseJunction() && parseJunctionLink() && 
				parseTrack() && parsePort() &&
				setNeighbour() &&
				parseGeometries() &&
				parseSignal() && parseStationBoundary() && parseBlockSection() &&
				parseStationRoute()){
			return true;
		}
		return false;
	}
	
	public boolean isCreated(){
		// Checks nine files only. A missing station_boundary.csv still makes parseStationBoundary
		// return false, while block_section.csv and station_route.csv are generated when absent.
		if(Files.exists(Paths.get(filePath + "/line.csv")) &&
				Files.exists(Paths.get(filePath + "/station.csv")) &&
				Files.exists(Paths.get(filePath + "/line_station.csv")) &&
				Files.exists(Paths.get(filePath + "/track.csv")) &&
				Files.exists(Paths.get(filePath + "/junction.csv")) &&
				Files.exists(Paths.get(filePath + "/port.csv")) &&
				Files.exists(Paths.get(filePath + "/junction_link.csv")) &&
				Files.exists(Paths.get(filePath + "/geometries.csv")) &&
				Files.exists(Paths.get(filePath + "/signal.csv"))){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Create the folder and CSV files containing only the header rows.
	 * @return true, if success; false, otherwise.
	 */
	public boolean createEmpty(){
		try {
			File folder = new File(filePath);
			// mkdir creates only the last folder; if a parent is missing, the first FileWriter
			// throws and the method returns false.
			if(!folder.exists()){
				folder.mkdir();
			}
			// Each file is overwritten with one header row and no line break. block_section.csv is
			// written, so a later parse reads just its header and makes no block sections;
			// station_route.csv is not, so station routes get generated.
			Writer fileWriter = new FileWriter(filePath + "/line.csv", false);
			fileWriter.write("Name;Description");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/station.csv", false);
			fileWriter.write("Name;Description;X;Y");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/line_station.csv", false);
			fileWriter.write("Id;Line_Name;Station_Name");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/track.csv", false);
			fileWriter.write("Name;Station_Name;Description;Length");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/junction.csv", false);
			fileWriter.write("Name;Type;Station_Name;Description;X;Y");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/port.csv", false);
			fileWriter.write("Element_Name;Number;X;Y");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/junction_link.csv", false);
			fileWriter.write("Element_Name;Port_From;Port_To;Length");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/geometries.csv", false);
			fileWriter.write("Element_Name;Start_Port;End_Port;Segment;Length;Radius;Gradient;SpeedLimit");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/signal.csv", false);
			fileWriter.write("Name;Track_Name;Description;Start_Port;End_Port;Distance;isOP");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/station_boundary.csv", false);
			fileWriter.write("Boundary_Name;Element_Name;Start_Port;End_Port;Distance");
			fileWriter.close();
			fileWriter = new FileWriter(filePath + "/block_section.csv", false);
			fileWriter.write("Start_Signal;End_Signal;Segment;Element;Start_Port;End_Port;Start_Distance;End_Distance");
			fileWriter.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Keeps rows with exactly two fields whose first field does not start with "Name". Example:
	 * "North;Coastal route" gives line North; "North;" splits to one field, because String.split
	 * drops trailing empty strings, and is ignored.
	 */
	private boolean parseLine(){
		File lineCSV = new File(filePath + "/line.csv");
		try {
			BufferedReader lineReader = new BufferedReader(new FileReader(lineCSV));
			String strRow = "";
			while((strRow = lineReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length==2 && !infoArray[0].startsWith("Name")){
					Line inLine = this.network.createLine(null, infoArray[0], infoArray[1]);
					Line line = this.utility.getNetworkService().storeLine(inLine);
					lineMap.put(line.getName(), line);			
				}
			}		
			lineReader.close();
		} catch (IOException x) {
			// A missing file raises FileNotFoundException, an IOException, so this step returns
			// false.
			return false;
		}
		return true;
	}
	
	/**
	 * Reads UTF-8 rows with four fields. The header is not matched by text; it fails
	 * Double.parseDouble and is dropped by the catch. Example: "Central;Main hall;10.5;20" gives
	 * station Central at (10.5, 20).
	 */
	public boolean parseStation() {
		File stationCSV = new File(filePath + "/station.csv");
		try {
			BufferedReader stationReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(stationCSV), "UTF-8"));
			String strRow = "";
			while((strRow = stationReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length==4){
					try{
						Coordinate coordinate = Coordinate.fromXY(Double.parseDouble(infoArray[2]), 
								Double.parseDouble(infoArray[3]));
						Station inStation = this.network.createStation(null, infoArray[0], infoArray[1], coordinate);
						Station station = this.utility.getNetworkService().storeStation(inStation);
						stationMap.put(station.getName(), station);
					}
					catch(Exception e){
						// Rows that cannot be parsed (e.g. the header) are skipped.
					}				
				}
			}		
			stationReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * The Id column only identifies the header. Rows naming a line or station absent from the maps
	 * are skipped without error.
	 */
	public boolean parseLineStation(){
		File stationCSV = new File(filePath + "/line_station.csv");
		try {
			BufferedReader lineStationReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(stationCSV), "UTF-8"));
			String strRow = "";
			while((strRow = lineStationReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length == 3 && !infoArray[0].startsWith("Id")){

					Line line = lineMap.get(infoArray[1]);
					Station station = stationMap.get(infoArray[2]);
					if(line != null && station != null){
						this.utility.getLineService().addStationToLine(line, station);
					}	
					
				}
			}	
			lineStationReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Columns are Name;Type;Station_Name;Description;X;Y. Type is parsed as an int and passed to
	 * createElement; rows with an unknown station are dropped.
	 */
	private boolean parseJunction(){
		File junctionCSV = new File(filePath + "/junction.csv");
		try {
			BufferedReader junctionReader = new BufferedReader(new FileReader(junctionCSV));
			String strRow = "";
			while((strRow = junctionReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length == 6 && !infoArray[0].startsWith("Name")){
					// X and Y are parsed before the station check, and NumberFormatException is
					// not an IOException, so a malformed coordinate throws out of parse instead of
					// returning false.
					Coordinate coordinate = Coordinate.fromXY(Double.parseDouble(infoArray[4]),
							Double.parseDouble(infoArray[5]));
					Station station = stationMap.get(infoArray[2]);
					if(station != null){					
						InfrastructureElement junction = InfrastructureElement.createElement(
								Integer.parseInt(infoArray[1]), 
								null, infoArray[0], infoArray[3], station);
						InfrastructureElement savedJunction = this.utility.getInfrastructureElementService().storeElement(junction);
						junction.setCentreCoordinate(coordinate);					
						elementMap.put(savedJunction.getName(), savedJunction);
					}
				}
			}
			junctionReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Collects geometry segments per link in row order, then hands each list to its link through
	 * setGeometries, after the default 80 km/h geometries from parseJunctionLink and parseTrack.
	 * The Segment column is not read, and a reverse link gets geometries only from its own rows.
	 */
	private boolean parseGeometries(){		
		File speedLimitCSV = new File(filePath + "/geometries.csv");
		HashMap<Link, List<IGeometry>> geometryMap = new HashMap<Link, List<IGeometry>>();
		try {
			BufferedReader speedLimitReader = new BufferedReader(new FileReader(speedLimitCSV));
			String strRow = "";
			while((strRow = speedLimitReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length == 8 && !infoArray[0].startsWith("Element_Name")){
					InfrastructureElement element = elementMap.get(infoArray[0]);
					if(element == null){
						element = elementMap.get(infoArray[0]);
					}
					Link link = element == null ? null : element.findLink(Integer.parseInt(infoArray[1]),
							Integer.parseInt(infoArray[2]));
					if(link != null){
						if(!geometryMap.containsKey(link)){
							geometryMap.put(link, new ArrayList<IGeometry>());
						}
						List<IGeometry> geometries = geometryMap.get(link);						
						// The Radius column is passed on as curvature unchanged. Example:
						// "T1;0;1;1;250;0;0.5;120" adds 250 m, curvature 0, gradient 0.5 and 120
						// km/h to T1's link from port 0 to port 1.
						double curvature = Double.parseDouble(infoArray[5]);
						double gradient = Double.parseDouble(infoArray[6]);
						geometries.add(new SimpleGeometry(
								Length.fromMeter(Double.parseDouble(infoArray[4])), curvature, gradient, 
								Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[7]))));
					}
				}						
			}
			speedLimitReader.close();
		} catch (IOException x) {
			return false;
		}
		for(InfrastructureElement element : this.elementMap.values()){
			for(Link link : element.getLinks()){
				if(geometryMap.containsKey(link)){
					link.setGeometries(geometryMap.get(link));
				}
			}
		}		
		return true;
	}
	
	/**
	 * Columns are Element_Name;Port_From;Port_To;Length. It runs before parseTrack, so elementMap
	 * holds only junctions here.
	 */
	private boolean parseJunctionLink(){		
		File junctionLinkCSV = new File(filePath + "/junction_link.csv");
		try {
			BufferedReader junctionLinkReader = new BufferedReader(new FileReader(junctionLinkCSV));
			String strRow = "";
			while((strRow = junctionLinkReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length==4 && !infoArray[0].startsWith("Element_Name")){
					Length length = Length.fromMeter(Double.parseDouble(infoArray[3]));
					InfrastructureElement element = elementMap.get(infoArray[0]);
					if(element != null){
						Link link = element.findLink(Integer.parseInt(infoArray[1]),
								Integer.parseInt(infoArray[2]));		
						// Separate flat 80 km/h geometries of the same length go on the link and
						// its reverse. Example: "J1;0;2;35" gives 35 m each way between ports 0
						// and 2.
						IGeometry geometry = new SimpleGeometry(length, 0, 0, Velocity.fromKilometerPerHour(80));		
						link.addGeometry(geometry);
						IGeometry geometryReverse = new SimpleGeometry(length, 0, 0, Velocity.fromKilometerPerHour(80));
						link.getReverse().addGeometry(geometryReverse);
					}		
				}
			}
			junctionLinkReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Columns are Name;Station_Name;Description;Length. Tracks are created with type 1, and each
	 * of their links gets the row length as a flat 80 km/h geometry before storing. Example:
	 * "T1;Central;Platform 1;400" gives each T1 link 400 m.
	 */
	private boolean parseTrack(){
		File trackCSV = new File(filePath + "/track.csv");
		try {
			BufferedReader trackReader = new BufferedReader(new FileReader(trackCSV));
			String strRow = "";
			while((strRow = trackReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length==4 && !infoArray[0].startsWith("Name")){				
					Length length = Length.fromMeter(Double.parseDouble(infoArray[3]));
					Station station = stationMap.get(infoArray[1]);
					if(station != null){
						InfrastructureElement track = Track.createElement(1, null, infoArray[0], infoArray[2], station);
						for(Link link : track.getLinks()){
							IGeometry geometry = new SimpleGeometry(length, 0, 0, Velocity.fromKilometerPerHour(80));
							link.addGeometry(geometry);
						}					
						InfrastructureElement savedTrack = this.utility.getInfrastructureElementService().storeElement(track);
						elementMap.put(savedTrack.getName(), savedTrack);
					}				
				}
			}
			trackReader.close();
		} catch (Exception x) {
			System.out.println(x);
			return false;
		}
		return true;
	}
	
	/**
	 * Columns are Element_Name;Number;X;Y. Each row sets the numbered port's coordinate and files
	 * the port under it in portMap.
	 */
	private boolean parsePort(){
		File portCSV = new File(filePath + "/port.csv");
		try {
			BufferedReader portReader = new BufferedReader(new FileReader(portCSV));
			String strRow = "";
			while((strRow = portReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");
				if(infoArray.length==4 && !infoArray[0].startsWith("Element_Name")){
					InfrastructureElement element = elementMap.get(infoArray[0]);
					if(element != null){					
						Coordinate coordinate = Coordinate.fromXY(Double.parseDouble(infoArray[2]),
								Double.parseDouble(infoArray[3]));
						Port port = element.findPort(Integer.parseInt(infoArray[1]));
						port.setCoordinate(coordinate);
						List<Port> portList = portMap.get(coordinate);
						if(portList == null){
							portList = new ArrayList<Port>();
							portMap.put(coordinate, portList);
						}
						portList.add(port);
					}					
				}
			}
			portReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Connects only coordinates holding exactly two ports; single ports and groups of three or
	 * more stay unconnected. Only the first port's element is called, with its port number and the
	 * other port; the first port is the one whose row came earlier in port.csv. Always returns
	 * true.
	 */
	private boolean setNeighbour() {
	    for(List<Port> portList : this.portMap.values()){
	    	if(portList.size() == 2){
	    		Port port = portList.get(0);
	    		Port neighbour = portList.get(1);
	    		port.getInfrastructureElement().setNeighbour(port.getNumber(), neighbour);
	    	}
	    }
		return true;
	}
	
	/**
	 * Columns are Name;Track_Name;Description;Start_Port;End_Port;Distance;isOP, and Description
	 * is not read. Each signal is placed Distance metres along the link between the two ports.
	 */
	private boolean parseSignal(){		
		File signalCSV = new File(filePath + "/signal.csv");
		try {
			BufferedReader signalReader = new BufferedReader(new FileReader(signalCSV));
			String strRow = "";
			while((strRow = signalReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");	
							
				if(infoArray.length==7 && !infoArray[0].startsWith("Name")){
					InfrastructureElement element = elementMap.get(infoArray[1]);
					if(element != null){
						Link link = element.findLink(Integer.parseInt(infoArray[3]), Integer.parseInt(infoArray[4]));
						// Any isOP other than "1" creates a signal of type 1. "1" creates an
						// operational point main signal that is stored in both the operational
						// point and signalling services. Example: "S1;T1;exit;0;1;120;0" gives a
						// plain signal 120 m along T1's link 0 to 1.
						if(!infoArray[6].equals("1")){
							AbstractSignal signal = AbstractSignal.createSignal(null, RelativePosition.create(link, Length.fromMeter(Double.parseDouble(infoArray[5]))), 1);
							signal.setName(infoArray[0]);
							this.utility.getSignallingService().storeSignal(signal);	
						}
						else{
							OperationalPointMainSignal signal = new OperationalPointMainSignal(null, infoArray[0], 
									RelativePosition.create(link, Length.fromMeter(Double.parseDouble(infoArray[5]))));
							signal.setName(infoArray[0]);
							this.utility.getOperationalPointService().storeOperationalPointSignal(signal);
							this.utility.getSignallingService().storeSignal(signal);	
						}				
					}
				}
			}
			signalReader.close();
		} catch (IOException x) {
			return false;
		}			
		return true;
	}
	
	/**
	 * Each border is placed on a link of the named element and belongs to that element's station.
	 */
	private boolean parseStationBoundary() {	
		File boundaryCSV = new File(filePath + "/station_boundary.csv");
		try {
			BufferedReader boundaryReader = new BufferedReader(new FileReader(boundaryCSV));
			String strRow = "";
			while((strRow = boundaryReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");	
				if(infoArray.length==5 && !infoArray[0].startsWith("Boundary_Name")){
					InfrastructureElement element = elementMap.get(infoArray[1]);
					if(element != null){
						Link link = element.findLink(Integer.parseInt(infoArray[2]),
								Integer.parseInt(infoArray[3]));
						StationBorder stationBorder = StationBorder.createStationBorder(null, 
								element.getStation(), RelativePosition.create(link, Length.fromMeter(Double.parseDouble(infoArray[4]))));
						stationBorder.setName(infoArray[0]);
						this.utility.getNetworkService().storeStationBorder(stationBorder);
					}					
				}				
			}
			boundaryReader.close();
		} catch (IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * With no file, all block sections are generated and the step succeeds. Columns are
	 * Start_Signal;End_Signal;Segment;Element;Start_Port;End_Port;Start_Distance;End_Distance.
	 */
	private boolean parseBlockSection(){		
		File blockCSV = new File(filePath + "/block_section.csv");
		
		if(!blockCSV.exists()){
			generateBlockSections();
			return true;
		}
		
		HashMap<String, HashMap<Integer, LinkEdge>> routeEdgesMap = new HashMap<String, HashMap<Integer, LinkEdge>>();
		HashMap<String, String[]> infoArrayMap = new HashMap<String, String[]>();
		
		try {
			BufferedReader blockReader = new BufferedReader(new FileReader(blockCSV));
			String strRow = "";
			
			while((strRow = blockReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");	
				
			    if(infoArray.length==8 && !infoArray[0].startsWith("Start_Signal")){	
			    	// Example: rows for S1 and S4 with segments 0, 2, 1 share id "S1%S4" and
			    	// become one route with edges in order 0, 1, 2, whatever the row order.
			    	String routeId = infoArray[0] + "%" + infoArray[1];
			    	
			    	HashMap<Integer, LinkEdge> edgesMap = routeEdgesMap.get(routeId);
			    	if(edgesMap == null){
			    		edgesMap = new HashMap<Integer, LinkEdge>();
			    		routeEdgesMap.put(routeId, edgesMap);
			    	}
			    					    					    	
			    	// An unknown element name throws NullPointerException at findLink below.
			    	InfrastructureElement element = elementMap.get(infoArray[3]);
			    	
			    	if(!infoArrayMap.containsKey(routeId)){
			    		infoArrayMap.put(routeId, 
			    				Arrays.copyOf(infoArray, 2, String[].class));
			    	}
			    	
			    	LinkEdge edge = LinkEdge.create(element.findLink(Integer.parseInt(infoArray[4]),
							Integer.parseInt(infoArray[5])), 
							Length.fromMeter(Double.parseDouble(infoArray[6])), 
							Length.fromMeter(Double.parseDouble(infoArray[7])));			    					    					    					    	
			    	
			    	edgesMap.put(Integer.parseInt(infoArray[2]), edge);
			    					    	
			    }
		    }
			
			for(Map.Entry<String, HashMap<Integer, LinkEdge>> routeRecord : routeEdgesMap.entrySet()){
				String routeId = routeRecord.getKey();
				HashMap<Integer, LinkEdge> routeEdges = routeRecord.getValue();
				
				// Edges are fetched by index 0 to size-1, so segments must be numbered from 0
				// without gaps. The start signal is found by name on the first edge's element, and
				// the end signal on the last edge's element.
				ISignal start = findSignal(routeEdges.get(0).getLink().
						getInfrastructureElement(), infoArrayMap.get(routeId)[0]);
				ISignal end = findSignal(routeEdges.get(routeEdges.size()-1).getLink().
						getInfrastructureElement(), infoArrayMap.get(routeId)[1]);	
				
				Route route = Route.create(start, end, LinkPath.create(), ATPSystem.ETCS3);
				for(int i = 0; i < routeEdges.size(); i++){
					route.getPath().append(routeEdges.get(i));
				}
				this.utility.getSignallingService().storeRoute(route);
			}
			
					
			blockReader.close();
		} catch (IOException x) {
			return false;
		}		
		return true;
	}
	
	/**
	 * With no file, station routes are generated. Rows have nine fields: Id, start border, end
	 * border, an unread field, element, start port, end port, start distance and end distance.
	 */
	private boolean parseStationRoute(){
		File routeCSV = new File(filePath + "/station_route.csv");
		
		if(!routeCSV.exists()){
			generateStationRoutes();
			return true;
		}
		
		try {
			BufferedReader routeReader = new BufferedReader(new FileReader(routeCSV));
			String strRow = "";
			
			StationRoute route = null;
			
			while((strRow = routeReader.readLine()) != null){
				String[] infoArray = strRow.split("\\;");	
				
			    if(infoArray.length==9 && !infoArray[0].startsWith("Id")){				    	
			    	// Consecutive rows with one Id build one route; a new Id stores the previous
			    	// route first. The same Id split by other rows therefore yields two routes of
			    	// that name.
			    	if(route == null || !route.getName().equals(infoArray[0])){
			    		if(route != null){
			    			this.utility.getNetworkService().storeStationRoute(route);
			    		}
			    		
			    		// The station comes from the first row's element, and both borders are
			    		// looked up by name in it. An unknown border name gives null.
			    		Station station = this.elementMap.get(infoArray[4]).getStation();
			    		
			    		route = StationRoute.create(station, infoArray[0], LinkPath.create(), 
			    				findStationBorder(station, infoArray[1]) ,
			    				findStationBorder(station, infoArray[2]));
			    		
			    	}
			    	
			    	LinkEdge edge = LinkEdge.create(this.elementMap.get(infoArray[4]).findLink(Integer.parseInt(infoArray[5]), 
			    				Integer.parseInt(infoArray[6])), 
			    			Length.fromMeter(Double.parseDouble(infoArray[7])),
			    			Length.fromMeter(Double.parseDouble(infoArray[8])));
			    	route.getPath().append(edge);		    		    	
			    }
		    }
			
			if(route != null){
				this.utility.getNetworkService().storeStationRoute(route);
			}
			
			routeReader.close();
		} catch (IOException x) {
			return false;
		}		
		return true;
	}
	
	/**
	 * For each station, builds a graph of its edges and searches paths between every ordered pair
	 * of distinct borders. Only paths touching at least one operational point become stored
	 * station routes.
	 */
	private void generateStationRoutes(){
		for(Station station : this.utility.getNetworkService().allStations()){
			List<GraphObject> edges = new ArrayList<GraphObject>();
			HashMap<Link, LinkEdge> edgeMap = new HashMap<Link, LinkEdge>();
			
			for(LinkEdge edge : this.utility.getNetworkService().findEdgesByStation(station, 
					this.utility.getInfrastructureElementService().findElementsByStation(station))){
				edge.setPersistedId(this.persistedEdgeId++);
				edges.add(edge);
				edgeMap.put(edge.getLink(), edge);
			}
			
			HashMap<StationBorder, LinkEdge> startMap = new HashMap<StationBorder, LinkEdge>();
			HashMap<StationBorder, LinkEdge> endMap = new HashMap<StationBorder, LinkEdge>();
			
			for(StationBorder border : this.utility.getNetworkService().findStationBordersByStation(station)){
				// Paths from a border start on the edge of its first position's reverse link, and
				// paths to a border end on the edge of the link itself.
				startMap.put(border, edgeMap.get(border.getPositions().get(0).getLink().getReverse()));
				endMap.put(border, edgeMap.get(border.getPositions().get(0).getLink()));
			}
			
			RouteSearcher routeSearcher = new RouteSearcher(edges);
			
			// Every ordered pair of distinct edges is tested, so cost grows with the square of the
			// station's edge count.
			for(GraphObject edge : edges){
				for(GraphObject anotherEdge : edges){
					if(!edge.equals(anotherEdge)){
						if(((LinkEdge)edge).isDirectConnectedTo(((LinkEdge)anotherEdge))){
							routeSearcher.addRelation(edge, anotherEdge);
						}
					}
				}
			}
			
			for(StationBorder border : this.utility.getNetworkService().findStationBordersByStation(station)){
				for(StationBorder anotherBorder : this.utility.getNetworkService().findStationBordersByStation(station)){
					if(!border.equals(anotherBorder)){
						List<List<GraphObject>> routes = routeSearcher.getRoutes(startMap.get(border),
								endMap.get(anotherBorder));
						// Counts only stored routes for this border pair, so skipped paths leave
						// no gaps. Example: borders W and E, first stored route, points on tracks
						// 3 then 5, give "W-E_0_OP-3-5".
						int index = 0;
						
						for(List<GraphObject> route : routes){
							List<LinkEdge> pathEdge = new ArrayList<LinkEdge>();
							for(GraphObject edge : route){
								pathEdge.add(((LinkEdge)edge));
							}
							
							List<IOperationalPoint> points = new ArrayList<IOperationalPoint>();
							
							for(LinkEdge edge : pathEdge){
								points.addAll(this.utility.getOperationalPointService().findOperationalPointsByLink(edge.getLink()));
							}
							
							if(points.size()>0){
								StationRoute stationRoute = StationRoute.create(station, 
										border.getName() + "-" + anotherBorder.getName() + "_" + index + getOPString(points),
										LinkPath.create(pathEdge),
										border,
										anotherBorder
										);
								stationRoute.setOperationalPoints(points);
								this.utility.getNetworkService().storeStationRoute(stationRoute);
								index++;
							}
							
						}
					}
				}
			}								
		}
	}
	
	/**
	 * Example: track ids 3 and 5 give "_OP-3-5"; an empty list gives "_OP".
	 */
	private String getOPString(List<IOperationalPoint> points){
		StringBuffer sb = new StringBuffer("_OP"); 
		for(IOperationalPoint point : points){
			sb.append("-");
			sb.append(point.getTrackId());
		}
		return sb.toString();
	}
	
	/**
	 * Returns the station's first border whose name matches exactly, or null.
	 */
	private StationBorder findStationBorder(Station station, String borderName){
		for(StationBorder border : this.utility.getNetworkService().findStationBordersByStation(station)){
			if(border.getName().equals(borderName)){
				return border;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first signal on the element with the matching name, or null.
	 */
	private ISignal findSignal(InfrastructureElement element, String signalName){
		for(AbstractSignal signal : this.utility.getSignallingService().findAbstractSignalsByElement(element)){
			if(signal.getName().equals(signalName)){
				if(signal instanceof ISignal){
					return (ISignal)signal;
				}
				return (ISignal)signal;
			}
		}
		return null;
	}
	
	/**
	 * Clears every stored route first, so earlier routes are replaced, then returns all routes
	 * generated across stations.
	 */
	public List<Route> generateBlockSections(){
		List<Route> routes = new ArrayList<Route>();
		
		this.utility.getSignallingService().clearAllRoutes();
		
		for(Station station : this.utility.getNetworkService().allStations()){
			routes.addAll(generateBlockSections(station));
		}
		return routes;
	}
	
	/**
	 * Each main signal ends its route at the next main signal ahead on the same link. If there is
	 * none, the search continues through neighbouring elements.
	 */
	private List<Route> generateBlockSections(Station station){
		List<Route> routes = new ArrayList<Route>();
		List<MainSignal> signals = new ArrayList<MainSignal>();
		
		for(InfrastructureElement element : this.utility.getInfrastructureElementService().findElementsByStation(station)){
			signals.addAll(this.utility.getSignallingService().findMainSignalsByElement(element));
		}
		
		ATPSystem atp = ATPSystem.ETCS3;
		
		for(MainSignal signal : signals){	
			Collection<AbstractSignal> elemSignals = 
					this.utility.getSignallingService().findAbstractSignalsByElement(signal.getElement());
			
			RelativePosition posStart = signal.getPositions().get(0);
			boolean isOnTheLink = false;
			
			for(AbstractSignal elemSignal : elemSignals){
				if(!(elemSignal instanceof MainSignal)){
					continue;
				}
				RelativePosition posAnother = elemSignal.getPositions().get(0);
				if(posStart.getLink().equals(posAnother.getLink())){
					// Only the nearest main signal beyond the start distance qualifies, and never
					// the start signal itself. Example: main signals at 100 m and 300 m give, from
					// 100 m, one edge from 100 to 300.
					if(elemSignal == findNextMainSignal(elemSignals, posStart.getLink(), posStart.getDistance().getMeter())){
						LinkPath path = LinkPath.create();
						path.append(LinkEdge.create(posStart.getLink(), posStart.getDistance(), posAnother.getDistance()));
						Route inRoute = Route.create(signal, (MainSignal)elemSignal, path, atp);
						Route route = this.utility.getSignallingService().storeRoute(inRoute);
						routes.add(route);
						isOnTheLink = true;
						break;
					}
				}
			}
			
			if(!isOnTheLink){
				LinkPath path = LinkPath.create();
				// Nothing lies ahead on this link, so the path starts with an edge from the
				// signal's position, and searchNext goes on past the link's end port.
				path.append(LinkEdge.createFromStart(posStart.getLink(), posStart.getDistance()));
				searchNext(signal, path, atp, routes);
			}		
		}
		
		return routes;
	}
	
	/**
	 * @return the main signal on the link nearest after the given distance, or null
	 */
	private MainSignal findNextMainSignal(Collection<AbstractSignal> signals, Link link, double afterMeter){
		MainSignal next = null;
		for(AbstractSignal signal : signals){
			RelativePosition pos = signal.getPosition(link);
			if(signal instanceof MainSignal && pos != null && pos.getDistance().getMeter() > afterMeter
					&& (next == null || pos.getDistance().getMeter() < next.getPosition(link).getDistance().getMeter())){
				next = (MainSignal)signal;
			}
		}
		return next;
	}
	
	private void searchNext(MainSignal start, LinkPath currentPath, ATPSystem atp, List<Route> routes){
		// Copies the path so branches never share edges with each other or the caller.
		LinkPath path = LinkPath.copyFromPath(currentPath);
		
		// Go to the next infrastructure element
		LinkEdge edge = path.getEdges().get(path.getEdges().size()-1);
		// The neighbour of the last link's end port leads to the next element; with none, the
		// branch ends without a route.
		Port neighbourPort = edge.getLink().getEndPort().getNeighbour();
		
		if(neighbourPort == null){
			return;
		}
		
		Collection<AbstractSignal> signals = 
				this.utility.getSignallingService().findAbstractSignalsByElement(neighbourPort.getInfrastructureElement());
				
		// Each link leaving the neighbour port is tried, so a switch yields one branch per
		// outgoing link.
		for(Link link : neighbourPort.getInfrastructureElement().getLinksStartFrom(neighbourPort)){
			boolean hasRoute = false;
			
			for(AbstractSignal signal : signals){
				RelativePosition pos = signal.getPosition(link); 
				if(signal instanceof MainSignal){
					// An afterMeter of -1 picks the first main signal on the link, even one at 0
					// m. pos is non-null here because only signals on this link are returned.
					if(signal == findNextMainSignal(signals, link, -1)){
						hasRoute = true;
						LinkPath routePath = LinkPath.copyFromPath(path);
						routePath.append(LinkEdge.createToEnd(link, pos.getDistance()));
						Route inRoute = Route.create(start, (MainSignal)signal, routePath, atp);
						Route route = this.utility.getSignallingService().storeRoute(inRoute);
						routes.add(route);
					}
				}
			}
			
			// With no main signal on this link, the whole link is appended and the search recurses
			// into the next element.
			if(!hasRoute){
				LinkPath newPath = LinkPath.copyFromPath(path);
				newPath.append(LinkEdge.create(link));
				searchNext(start, newPath, atp, routes);
			}				
		}	
	}
}
