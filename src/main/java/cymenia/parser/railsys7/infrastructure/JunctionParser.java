package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.parser.railsys7.infrastructure.info.JunctionInfo;
import cymenia.parser.railsys7.infrastructure.info.LinkInfo;
import cymenia.parser.railsys7.infrastructure.info.LinkPair;
import cymenia.parser.railsys7.infrastructure.info.NodeInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class JunctionParser {

	private RSLData rslData;
	private IInfrastructureServiceUtility serviceUtility;
	private Map<String, Station> stationMap;

	public JunctionParser(IInfrastructureServiceUtility serviceUtility, RSLData rslData,
			Map<String, Station> stationMap) {
		this.serviceUtility = serviceUtility;
		this.rslData = rslData;
		this.stationMap = stationMap;
	}

	/**
	 * Creates the junctions from all gathered junction infos and returns the result
	 * in a map. The map key is the node ID of the junction (e.g. 01001) and the
	 * value is the correlated junction (InfrastructureElement). The junctions will
	 * not be connected.
	 * 
	 * @return [Map < String, InfrastructureElement >] a map with all parsed
	 *         junctions, the key is the node ID.
	 */
	public Map<String, InfrastructureElement> parse() {
		Map<String, InfrastructureElement> junctionMap = new HashMap<String, InfrastructureElement>();
		// init all junction information at first (get coordinates)
		for (JunctionInfo jInfo : rslData.getJunctionMap().values()) {
			initJunctionInfo(jInfo);
		}
		// update junction coordinates based on neighbor junctions (increase accuracy)
		for (JunctionInfo jInfo : rslData.getJunctionMap().values()) {
			updateJunctionInfo(jInfo);
			InfrastructureElement junction = createJunction(jInfo);
			junctionMap.put(jInfo.getId(), junction);
		}
		return junctionMap;
	}

	/**
	 * Connecting all junctions without tracks. E.g. turnout and crossing buildup a
	 * complex junction the RSL data is showing the crossing as one node and a
	 * turnout on each end of the crossing. The turnout junction structure is
	 * showing a neighbor direct through the crossing. This function looks for these
	 * neighbor turnout and connects them through ports.
	 * 
	 * @param junctionMap [Map < String, InfrastructureElement >] a map with all
	 *                    parsed junctions, the key is the node ID.
	 */
	void connectJunctionsWithoutTracks(Map<String, InfrastructureElement> junctionMap) {
		for (JunctionInfo jInfoA : rslData.getJunctionMap().values()) {
			for (JunctionInfo jInfoB : rslData.getJunctionMap().values()) {
				if (jInfoA.getId().equals(jInfoB.getId())) {
					continue;
				}
				InfrastructureElement junctionA = junctionMap.get(jInfoA.getId());
				InfrastructureElement junctionB = junctionMap.get(jInfoB.getId());
				if (junctionA != null && junctionB != null) {
					for (int portNumberA : jInfoA.getPortMap().keySet()) {
						// junction B as neighbor of junction A
						if (jInfoA.getPortMap().get(portNumberA).equals(jInfoB.getId())) {
							for (int portNumberB : jInfoB.getPortMap().keySet()) {
								if (jInfoB.getPortMap().get(portNumberB).equals(jInfoA.getId())) {
									junctionA.setNeighbour(portNumberA, junctionB, portNumberB);
								}
							}
						} else { // Both are neighbors to the same port (the crossing)
							for (int portNumberB : jInfoB.getPortMap().keySet()) {
								if (jInfoB.getPortMap().get(portNumberB).equals(jInfoA.getPortMap().get(portNumberA))) {
									// to avoid duplicated pairing, check if node for port is already used
									if (!junctionMap.containsKey(jInfoB.getPortMap().get(portNumberB))) {
										junctionA.setNeighbour(portNumberA, junctionB, portNumberB);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private InfrastructureElement createJunction(JunctionInfo jInfo) {
		InfrastructureElement junction = null;
		Station station = getStation(jInfo);
		if (station == null) {
			return null;
		}
		junction = InfrastructureElement.createElement(jInfo.getType(), null, jInfo.getId(), null, station);
		junction.setCentreCoordinate(jInfo.getCentreCoordinate());
		// set a coordinate to each port
		for (Port port : junction.getPorts()) {
			port.setCoordinate(jInfo.getCoordinateMap().get(port.getNumber()));
		}
		for (Link link : junction.getLinks()) {
			buildGeometry(link, jInfo);
		}
		junction  = serviceUtility.getInfrastructureElementService().storeElement(junction);
		// Save port information to service
		for (Port port : junction.getPorts()) {
			rslData.getPortMap().put(port, jInfo.getPortMap().get(port.getNumber()));
			// Add the used port to the corresponding node
			NodeInfo portNode = rslData.getNodeMap().get(jInfo.getPortMap().get(port.getNumber()));
			if (portNode != null) {
				portNode.addPort(port);
			}
		}
		return junction;
	}

	/**
	 * Gets all coordinates for all ports of the node and store them in the
	 * coordinate map. Additionally, the lengths between center and a port of the
	 * junction were stored in the length map.
	 * 
	 * @param jInfo [JunctionInfo] junction information
	 */
	private void initJunctionInfo(JunctionInfo jInfo) {
		for (int i = 1; i <= jInfo.getPortCount(); i++) {
			String portId = jInfo.getPortMap().get(i);
			if (rslData.getNodeMap().get(portId) != null) {
				jInfo.getCoordinateMap().put(i, rslData.getNodeMap().get(portId).getCoordinate());
			} else {
				jInfo.getCoordinateMap().put(i, null);
			}
			LinkInfo linkInfo = rslData.getLink(jInfo.getId(), portId);
			if (linkInfo != null) {
				jInfo.getLengthMap().put(i, linkInfo.getLength());
			}
		}
	}

	/**
	 * Uses the coordinates of a neighbor junction to update the coordinates of this
	 * junction. The new coordinate is the center point of the coordinates of this
	 * junction and the neighbor's one.
	 * 
	 * @param jInfo [JunctionInfo] junction information
	 */
	private void updateJunctionInfo(JunctionInfo jInfo) {// ATTENTION: in some
															// junctions also
															// ports at border
															// nodes can be used
															// sometimes
		for (int i = 1; i <= jInfo.getPortCount(); i++) {
			String portId = jInfo.getPortMap().get(i);
			if (rslData.getJunctionMap().containsKey(portId)) {
				NodeInfo portNode = rslData.getNodeMap().get(portId);
				Coordinate coordinate = jInfo.getCentreCoordinate();
				Coordinate updatedCoordinate = Coordinate.fromXY(
						0.5 * (portNode.getCoordinate().getX() + coordinate.getX()),
						0.5 * (portNode.getCoordinate().getY() + coordinate.getY()));
				Length updatedLength = Length.fromMeter(jInfo.getLengthMap().get(i).getMeter() * 0.5);
				jInfo.getCoordinateMap().put(i, updatedCoordinate);
				jInfo.getLengthMap().put(i, updatedLength);
				// Also update the link as well
				LinkInfo link = rslData.getLink(portId, jInfo.getId());
				link.updataLength(updatedLength);
			}
		}
	}

	/**
	 * Gets the station, where the junction is located.
	 * 
	 * @param jInfo [JunctionInfo] junction information
	 * @return [Station] the correlated station
	 */
	private Station getStation(JunctionInfo jInfo) {
		// search the next station in backward direction
		String stationId = getStationId(jInfo);
		if (stationId == null) {
			return null;
		}
		Station station = stationMap.get(stationId);
		// TODO: Warning if station not exist showing in the logger
		return station;
	}

	/**
	 * Finds the first station viewing from this junction to a backward direction
	 * and gets the ID of the station.
	 * 
	 * @param jInfo [JunctionInfo] junction information
	 * @return [String] ID of the correlated station
	 */
	private String getStationId(JunctionInfo jInfo) {
		LinkInfo currentLink = null;
		for (String portId : jInfo.getPortMap().values()) {
			StationBorderInfo borderInfo = rslData.getStationBorderMap().get(portId);
			if (borderInfo != null) {
				return borderInfo.getStationId();
			} else {
				LinkPair pair = new LinkPair(portId, jInfo.getId());
				String stationId = null;
				currentLink = rslData.getLinkMap().get(pair);
				if (currentLink == null) {
					currentLink = rslData.getLinkMap().get(pair.getReverse());
				}
				if (currentLink != null) {
					ArrayList<String> searchedList = new ArrayList<String>();
					stationId = searchNextNodeUntilStationBoard(portId, currentLink, searchedList);
					if (stationId != null)
						return stationId;
				}
			}
		}
		return null;
	}

	/**
	 * Searches the first neighbor node from the start node that has a station
	 * information.
	 * 
	 * @param currentNode  [String] start node
	 * @param currentLink  [LinkInfo] Link, which leads to the start node
	 * @param searchedList [ArrayList<String>] a list with all already checked
	 *                     nodes
	 * @return [String] the ID of the station found at the first station border
	 */
	private String searchNextNodeUntilStationBoard(String currentNode, LinkInfo currentLink,
			ArrayList<String> searchedList) {
		String stationId = null;
		searchedList.add(currentNode);
		ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
		links.addAll(rslData.findLinksForSource(currentNode));
		links.addAll(rslData.findLinksForTarget(currentNode));
		for (LinkInfo link : links) {
			if (link.equals(currentLink))
				continue;
			String anotherNodeId = link.findAnotherNodeId(currentNode);
			if (searchedList.contains(anotherNodeId))
				continue;
			StationBorderInfo stationBorderInfo = rslData.getStationBorderMap().get(anotherNodeId);
			if (stationBorderInfo != null) {
				return stationBorderInfo.getStationId();
			} else {
				stationId = searchNextNodeUntilStationBoard(anotherNodeId, link, searchedList);
				if (stationId != null) {
					return stationId;
				}
			}
		}
		return null;
	}

	/**
	 * Build up a geometry based on neighbor link for the given link.
	 * 
	 * @param link   [Link] link to build geometry
	 * @param jInfo  [JunctionInfo] the correlated junction parsing information.
	 */
	private void buildGeometry(Link link, JunctionInfo jInfo) {
		String strStart = jInfo.getPortMap().get(link.getStartPort().getNumber());
		String strEnd = jInfo.getPortMap().get(link.getEndPort().getNumber());
		LinkInfo linkStart = rslData.getLink(strStart, jInfo.getId());
		LinkInfo linkEnd = rslData.getLink(jInfo.getId(), strEnd);
		if (linkStart != null && linkEnd != null) {
			Length length = Length.fromMeter(linkStart.getLength().getMeter() + linkEnd.getLength().getMeter());
			
			// v max direction
			double vStartKPH = strStart.equals(linkStart.getStart()) ? linkStart.getVmax().getKilometerPerHour(): linkStart.getVmaxReverse().getKilometerPerHour();
			double vEndKPH = jInfo.getId().equals(linkEnd.getStart()) ? linkEnd.getVmax().getKilometerPerHour(): linkEnd.getVmaxReverse().getKilometerPerHour();
			
			IGeometry geometry = new SimpleGeometry(length, 0.0, 0.0, Velocity.fromKilometerPerHour(Math.min(vStartKPH, vEndKPH)));
			link.addGeometry(geometry);
		}
	}

}
