/*
 * Gathers the links walked for one track, starting from a fixed node and neighbour port, and
 * derives the track's node sequence, length, mean speed and description from them. Links must be
 * added in walk order, each sharing a node with the one before, because getNodeIds and getVelocity
 * follow them from startNodeId.
 */
package cymenia.parser.railsys7.infrastructure.info;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.Track;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class TrackInfo {
	private String startNodeId;
	private Port startNeighborPort;
	private Port endNeighborPort;
	private Station station;
	private Track track;
	
	private Collection<LinkInfo> links = new ArrayList<LinkInfo>();
	
	public TrackInfo(String startNodeId, Port startNeighborPort){
		this.startNodeId = startNodeId;
		this.startNeighborPort = startNeighborPort;
		this.endNeighborPort = null;
		// The station defaults to that of the element owning the start neighbour port, so the port
		// must not be null; setStation may override it.
		this.station = this.startNeighborPort.getInfrastructureElement().getStation();
	}
	
	public Port getStartNeighborPort() {
		return startNeighborPort;
	}
	
	public Port getEndNeighborPort() {
		return endNeighborPort;
	}

	public void setEndNeighborPort(Port port){
		this.endNeighborPort = port;
	}
	
	public Station getStation() {
		return station;
	}
	
	public void setStation(Station station){
		this.station = station;
	}
	
	public Track getTrack() {
		return track;
	}
	
	public void setTrack(Track track) {
		this.track = track;
	}

	/**
	 * Sums the link lengths in meters on each call, giving zero with no links.
	 */
	public Length getLength() {
		double meter = 0.0;
		
		for (LinkInfo linkInfo : links){
			meter += linkInfo.getLength().getMeter();
		}
		
		return Length.fromMeter(meter);
	}
	
	/**
	 * Returns a length-weighted mean speed in the requested direction, each link's limit chosen by
	 * which end the walk entered; with 100 m at 20 m/s and 300 m at 10 m/s the result is (2000 +
	 * 3000) / 400 = 12.5 m/s. Links whose limit is not positive are left out.
	 */
	public Velocity getVelocity( boolean isReverse ){
		String currentNodeId = startNodeId;
		double sum = 0.0;
		double sumReverse = 0.0;
		double totalMeter = 0.0;
		double totalMeterReverse = 0.0;
		double minVelocity = Velocity.fromKilometerPerHour(500.0).getMeterPerSecond();
		double minVelocityReverse = Velocity.fromKilometerPerHour(500.0).getMeterPerSecond();
		
		// A link touching neither end at the current node is skipped without moving the current
		// node.
		for (LinkInfo link : links){
			if (link.getStart().equals(currentNodeId)){
				if (link.getVmax().getKilometerPerHour() > 0.0){
					sum += link.getVmax().getMeterPerSecond() * link.getLength().getMeter();
					totalMeter += link.getLength().getMeter();
					minVelocity = Math.min(minVelocity, link.getVmax().getMeterPerSecond());
				}
				
				if (link.getVmaxReverse().getKilometerPerHour() > 0.0){
					sumReverse += link.getVmaxReverse().getMeterPerSecond() * link.getLength().getMeter();
					totalMeterReverse += link.getLength().getMeter();
					minVelocityReverse = Math.min(minVelocity, link.getVmaxReverse().getMeterPerSecond());
				}

				currentNodeId = link.getAnotherNodeId(currentNodeId);
				continue;
			}
			
			// Entered at its end, the link is run backwards, so its reverse limit counts toward
			// the forward mean.
			if (link.getEnd().equals(currentNodeId) ){
				if (link.getVmaxReverse().getKilometerPerHour() > 0.0){
					sum += link.getVmaxReverse().getMeterPerSecond() * link.getLength().getMeter();
					totalMeter += link.getLength().getMeter();
					minVelocity = Math.min(minVelocity, link.getVmaxReverse().getMeterPerSecond());
				}
				
				if (link.getVmax().getKilometerPerHour() > 0.0){
					sumReverse += link.getVmax().getMeterPerSecond() * link.getLength().getMeter();
					totalMeterReverse += link.getLength().getMeter();
					minVelocityReverse = Math.min(minVelocity, link.getVmax().getMeterPerSecond());
				}
				
				currentNodeId = link.getAnotherNodeId(currentNodeId);
				continue;
			}
		}

		if (! isReverse){
			// When no link added length, the forward result falls back to the minimum, which
			// starts at 500 km/h.
			return totalMeter == 0.0 ? Velocity.fromMeterPerSecond(minVelocity) : Velocity.fromMeterPerSecond(sum / totalMeter);
		} else {
			return totalMeterReverse == 0.0 ? Velocity.fromMeterPerSecond(minVelocityReverse) : Velocity.fromMeterPerSecond(sumReverse / totalMeterReverse);
		}
	}
	
	/**
	 * Starts at startNodeId and appends each link's other end, giving one more node than links;
	 * every call rebuilds an unmodifiable list.
	 */
	public List<String> getNodeIds(){
		ArrayList<String> nodes = new ArrayList<String>();
		String currentNodeId = startNodeId;
		String anotherNodeId;
		
		nodes.add(currentNodeId);
		
		for (LinkInfo link : links){
			anotherNodeId = link.getAnotherNodeId(currentNodeId);
			nodes.add(anotherNodeId);
			
			currentNodeId = anotherNodeId;
		}
		
		return Collections.unmodifiableList(nodes);
	}
	
	/**
	 * Reads as first node id, " - ", last node id; with no links both are the start node.
	 */
	public String getDescription(){
		StringBuilder sb = new StringBuilder("");
		
		sb.append(getNodeIds().get(0));
		sb.append(" - ");
		sb.append(getNodeIds().get(getNodeIds().size() - 1));
		
		return sb.toString();		
	}
	
	public void addLinkInfo(LinkInfo linkInfo){
		this.links.add(linkInfo);
	}
}
