/*
 * Builds stored Track elements from the parsed rail network by walking chains of nodes outward
 * from junction ports. parse records junction ports that still lack a neighbour. createTracks then
 * visits each port of each junction found both in rslData and in the given map, and hands each
 * chain that avoids junctions to createTracksFromPort. That walk follows links one at a time,
 * places signals and other node objects along the current TrackInfo, and starts a new track at
 * each station border. Tracks are stored through the service utility, and their port neighbours
 * are wired only after every walk has finished.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.parser.railsys7.infrastructure.info.IObjectInfo;
import cymenia.parser.railsys7.infrastructure.info.JunctionInfo;
import cymenia.parser.railsys7.infrastructure.info.LinkInfo;
import cymenia.parser.railsys7.infrastructure.info.NodeInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackInfo;
import cymenia.units.Coordinate;
import cymenia.units.Length;

public class TrackParser {
	private IInfrastructureServiceUtility serviceUtility;
	private RSLData rslData;
	private Map<String, Station> stationMap;
	/**
	 * Each stored track with the TrackInfo that built it; parse reads it last to set both port
	 * neighbours, and since the entries are independent the HashMap order does not matter.
	 */
	private Map<InfrastructureElement, TrackInfo> trackInfoMap = new HashMap<InfrastructureElement, TrackInfo>();
	/**
	 * Junction ports already walked from, or reached as the far end of a walk, so a chain lying
	 * between two junctions yields its tracks only once.
	 */
	private Set<Port> processedJunctionPorts = new HashSet<Port>();
	/**
	 * Junction ports that had no neighbour when parse began, keyed by their node id; an entry is
	 * removed once the port is walked from or matched as a track's end.
	 */
	private Map<String, Port> unConnectedJunctionPorts = new HashMap<String, Port>();
	
	public TrackParser(IInfrastructureServiceUtility serviceUtility, RSLData rslData, Map<String, Station> stationMap){
		this.serviceUtility = serviceUtility;
		this.rslData = rslData;
		this.stationMap = stationMap;
	}
	
	public void parse(Map<String, InfrastructureElement> junctionMap){
		if (junctionMap.size() == 0){
			createTracks();
			return ;
		} 		
		
		Map<String, InfrastructureElement> elementMap = new HashMap<String, InfrastructureElement>();
		elementMap.putAll(junctionMap);
		
		// Only ports still lacking a neighbour are collected, so a port wired elsewhere is never
		// taken as the end of a new track.
		for (Map.Entry<Port, String> entry : rslData.getPortMap().entrySet()){
			if (entry.getKey().getNeighbour() == null)
				unConnectedJunctionPorts.put(entry.getValue(), entry.getKey());
		}
		
		createTracks(junctionMap);
		
		// Neighbours are set only after all walks finish, because a track's end port is known only
		// after its walk; the end neighbour stays null when the chain ended on a node with no free
		// junction port.
		for (Map.Entry<InfrastructureElement, TrackInfo> entry : trackInfoMap.entrySet()){
			InfrastructureElement track =  entry.getKey();
			TrackInfo trackInfo = entry.getValue();
			
			track.setNeighbour(1, trackInfo.getStartNeighborPort());
			track.setNeighbour(2, trackInfo.getEndNeighborPort());
		}
	}
	
	/**
	 * junctionのない場合のみ、TrackをLinkから作ります。
	 */
	private void createTracks(){
		NodeInfo startNode = null;
		NodeInfo endNode = null;
				
		for (NodeInfo node : rslData.getNodeMap().values()){
			boolean isStart = true;
			boolean isEnd = true;
			
			for (LinkInfo link : rslData.getLinkMap().values()){
				if (link.getEnd().equals(node.getId()))
					isStart = false;
				if (link.getStart().equals(node.getId()))
					isEnd = false;
			}
			
			if (isStart) startNode = node;
			
			if (isEnd) endNode = node;
			
			if (startNode != null && endNode != null) 
				break;
		}
		
		throw new UnsupportedOperationException("TODO");
	}
		
	/**
	 * メイン部分
	 */
	private void createTracks(Map<String, InfrastructureElement> junctionMap){
		for (JunctionInfo jInfo : rslData.getJunctionMap().values()){
			// Junctions present in rslData but not in junctionMap have no element to attach to, so
			// they are skipped.
			if (junctionMap.get(jInfo.getId()) == null) continue;
			
			for (Integer portNumber : jInfo.getPortMap().keySet()){
				Port currentPort = junctionMap.get(jInfo.getId()).findPort(portNumber);
				
				// A port already reached as the far end of an earlier walk is skipped, so the same
				// chain is not walked again from the other side.
				if (processedJunctionPorts.contains(currentPort)) continue;
							
				String portNodeId = jInfo.getPortMap().get(portNumber);
				
				// The junction id serves as a node id, so the first link is the one joining the
				// junction to its port node; it is passed on so the search for the next link
				// excludes it.
				LinkInfo currentLink = rslData.getLink(jInfo.getId(), portNodeId);
				LinkInfo nextLink = findNextLinkInfoForTrack(portNodeId, currentLink);
				
				// With no further link that avoids junctions there is no chain to build, but the
				// port is still marked below.
				if (nextLink != null)
					createTracksFromPort(currentPort, portNodeId, currentLink, nextLink);
				
				processedJunctionPorts.add(currentPort);
				unConnectedJunctionPorts.remove(portNodeId);
			}
		}
	}

	/**
	 * startNodeIdに接続するLinkのうち、currentLink以外でJunctionに接続しないものを探します。
	 * @param startNodeId
	 * @param currentLink
	 * @return 見つからない場合はnull
	 */
	private LinkInfo findNextLinkInfoForTrack(String startNodeId, LinkInfo currentLink){
		Collection<LinkInfo> relatedLinks = new ArrayList<LinkInfo>();
		
		relatedLinks.addAll(rslData.findLinksForSource(startNodeId));
		relatedLinks.addAll(rslData.findLinksForTarget(startNodeId));
		
		// Source links come before target links, so where several links qualify the first in
		// rslData order is taken and the walk never branches.
		for (LinkInfo linkInfo : relatedLinks){
			if (linkInfo.equals(currentLink)) continue ;
			
			// A link touching any junction node is passed over, which stops each walk before it
			// enters the next junction.
			if (rslData.getJunctionMap().containsKey(linkInfo.getStart())) continue;
			if (rslData.getJunctionMap().containsKey(linkInfo.getEnd())) continue;
						
			return linkInfo;
		}
		
		return null;
	}
	
	/**
	 * JunctionノードからTrackを作ります
	 * StationBorderまでのノードを一つのTrackとする。(例外あり)
	 * @param startNeighborPort
	 * @param startPortNodeId
	 * @param currentLink
	 * @param nextLink
	 */
	private void createTracksFromPort(Port startNeighborPort, String startPortNodeId, LinkInfo currentLink, LinkInfo nextLink){
		// The walk starts on the port node; for links of 120 m then 80 m, objects on the second
		// node get 120 m and those on the third get 200 m, measured from the start of the current
		// track.
		TrackInfo trackInfo = new TrackInfo(startPortNodeId, startNeighborPort);
		double meter = 0.0;
		String currentNodeId = startPortNodeId;
		
		// Objects on the start node are oriented against the link ahead, hence isEnd false.
		setEndingNodeObjectInfo(trackInfo, nextLink, Length.fromMeter(meter), currentNodeId, false);
		
		do {
			currentLink = nextLink;
			trackInfo.addLinkInfo(currentLink);
			meter += currentLink.getLength().getMeter();
			
			currentNodeId = currentLink.getAnotherNodeId(currentNodeId);
						
			// Each reached node is tagged with the running distance before the border check, so a
			// border object belongs to the track that ends on it.
			setEndingNodeObjectInfo(trackInfo, currentLink, Length.fromMeter(meter), currentNodeId);
			
			StationBorderInfo stationBorderInfo = rslData.getStationBorderMap().get(currentNodeId);
			
			// A station border closes the current track; the next TrackInfo starts on the border
			// node, takes the stored track's port 2 as its start neighbour and the border's
			// station, and its distances restart at zero.
			if (stationBorderInfo != null){
				String stationId = stationBorderInfo.getStationId();
				InfrastructureElement track = createTrack(trackInfo);
				
				trackInfoMap.put(track, trackInfo);
				
				startNeighborPort = track.findPort(2);
				trackInfo = new TrackInfo(currentNodeId, startNeighborPort);
				trackInfo.setStation(this.stationMap.get(stationId));
				meter = 0.0;
			}
		} while ( (nextLink = findNextLinkInfoForTrack(currentNodeId, currentLink)) != null);
		
		// The last open TrackInfo is always stored; if the walk ended right at a border, it has no
		// links and both of its ports lie on the border node.
		InfrastructureElement track = createTrack(trackInfo);
		NodeInfo endNodeInfo = getPortInfo(trackInfo, 2);
		
		// エンドポートはJunctionの場合
		if (endNodeInfo != null){
			// Only a junction port that was still free can become the end neighbour; taking it
			// marks it processed, so the other junction does not start a walk back along this
			// chain.
			Port port = unConnectedJunctionPorts.get(endNodeInfo.getId());
			
			if (port != null){
				trackInfo.setEndNeighborPort(port);
				processedJunctionPorts.add(port);
				unConnectedJunctionPorts.remove(endNodeInfo.getId());
			}
		}
		
		trackInfoMap.put(track, trackInfo);
	}
	
	/**
	 * Overload for nodes reached as the far end of linkInfo.
	 */
	private void setEndingNodeObjectInfo(TrackInfo trackInfo, LinkInfo linkInfo, Length length, String nodeId){
		setEndingNodeObjectInfo(trackInfo, linkInfo, length, nodeId, true);
	}
	
	/**
	 * TrackInfo、位置情報をオブジェクトに設定します。
	 * @param trackInfo
	 * @param linkInfo
	 * @param length
	 * @param nodeId
	 * @param isEnd
	 */
	private void setEndingNodeObjectInfo(TrackInfo trackInfo, LinkInfo linkInfo, Length length, String nodeId, boolean isEnd){
		// Each of the five object maps is checked on its own, so one node may carry a signal, a
		// detector and a border at once, and all of them get the same track, distance and
		// direction.
		IObjectInfo objectInfo = null;
				
		if ( (objectInfo = rslData.getSignalMap().get(nodeId)) != null){
			boolean isReverse = getReverse(objectInfo, linkInfo, nodeId, isEnd);
			
			setInfo(objectInfo, trackInfo, length, isReverse);
		}
		
		if ( (objectInfo = rslData.getDistantSignalMap().get(nodeId)) != null){
			boolean isReverse = getReverse(objectInfo, linkInfo, nodeId, isEnd);
			
			setInfo(objectInfo, trackInfo, length, isReverse);
		}
		
		if ( (objectInfo = rslData.getTrackVacancyDetectorMap().get(nodeId)) != null){
			boolean isReverse = getReverse(objectInfo, linkInfo, nodeId, isEnd);
			
			setInfo(objectInfo, trackInfo, length, isReverse);
		}
		
		if ( (objectInfo = rslData.getOperationalPointMap().get(nodeId)) != null){
			boolean isReverse = getReverse(objectInfo, linkInfo, nodeId, isEnd);
			
			setInfo(objectInfo, trackInfo, length, isReverse);
		}
		
		if ( (objectInfo = rslData.getStationBorderMap().get(nodeId)) != null){
			boolean isReverse = getReverse(objectInfo, linkInfo, nodeId, isEnd);
			
			setInfo(objectInfo, trackInfo, length, isReverse);
		}
	}
	
	/**
	 * An object counts as forward when its reference node lies behind it along the walk: walking A
	 * to B, an object on B with reference A is forward and with reference C is reversed, while an
	 * object on start node A with reference B, the node ahead, is reversed.
	 */
	private boolean getReverse(IObjectInfo objectInfo, LinkInfo linkInfo, String nodeId, boolean isEnd){
		if (isEnd)
			return ! linkInfo.getAnotherNodeId(nodeId).equals(objectInfo.getRefNodeId());
		else
			return linkInfo.getAnotherNodeId(nodeId).equals(objectInfo.getRefNodeId());
	}
	
	private void setInfo(IObjectInfo objectInfo, TrackInfo trackInfo, Length length, boolean isReverse){
		objectInfo.setTrackInfo(trackInfo);
		objectInfo.setLength(length);
		objectInfo.setReverse(isReverse);			
	}
	
	private InfrastructureElement createTrack(TrackInfo trackInfo) {
		// The track is assembled unsaved, its port coordinates and link geometry are filled from
		// the TrackInfo, and only then is it stored; the stored element, not this local one, is
		// returned and registered.
		InfrastructureElement track = Track.createElement(1, null, null, trackInfo.getDescription(), trackInfo.getStation());
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		
		for (String nodeId : trackInfo.getNodeIds()){
			NodeInfo nodeInfo = this.rslData.getNodeMap().get(nodeId);
						
			coordinates.add(nodeInfo.getCoordinate());
		}
		
		for (int i = 1; i <= 2; ++i) {
			NodeInfo nodeInfo = getPortInfo(trackInfo, i);
			
			track.findPort(i).setCoordinate(nodeInfo.getCoordinate());
		}
		
		for (Link link : track.getLinks()){
			// A link leaving port 1 runs in walk direction and gets the forward speed; any other
			// link gets the reverse speed, while both carry the full track length.
			boolean isReverse = link.getStartPort().getNumber() == 1 ? false : true;
			
			IGeometry geometry = new SimpleGeometry(trackInfo.getLength(), 0.0, 0.0, trackInfo.getVelocity(isReverse));
			
			link.addGeometry(geometry);
		}
		
		Track persistedTrack = (Track)(this.serviceUtility.getInfrastructureElementService().storeElement(track));
		trackInfo.setTrack(persistedTrack);
		
		// Link coordinates are applied to the stored element, after storing.
		persistedTrack.setCoordinateAtLink12(coordinates);
		
		// Both end nodes record the stored ports and rslData maps each port to its node id; these
		// ports are not added to unConnectedJunctionPorts, which was filled before any track
		// existed.
		for (int i = 1; i <= 2; ++ i){
			NodeInfo nodeInfo = getPortInfo(trackInfo, i);
			nodeInfo.addPort(persistedTrack.findPort(i));
			rslData.getPortMap().put(persistedTrack.findPort(i), nodeInfo.getId());
		}
		
		return persistedTrack;
	}
	
	/**
	 * Port 1 maps to the first node of the chain and port 2 to the last; any other index gives
	 * null.
	 */
	private NodeInfo getPortInfo(TrackInfo trackInfo, int index){
		List<String> nodeIds = trackInfo.getNodeIds();
		NodeInfo nodeInfo;
		
		if (index == 1){
			nodeInfo = rslData.getNodeMap().get(nodeIds.get(0));
			return nodeInfo;
		}
		
		if (index == 2){
			nodeInfo = rslData.getNodeMap().get(nodeIds.get(nodeIds.size() - 1));
			return nodeInfo;
		}
		
		return null;
	}
}
