/*
 * Describes one link between two node ids, with its length and a speed limit for each direction,
 * and finds the node at the other end.
 */
package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;
import cymenia.units.Velocity;

public class LinkInfo {
	public LinkInfo(String start, String end, Length length, Velocity vmax, Velocity vmaxReverse){
		this.pair = new LinkPair(start, end);
		this.length = length;
		// vmax applies when travelling from start to end and vmaxReverse the other way, which is
		// how TrackInfo reads them.
		this.vmax = vmax;
		this.vmaxReverse = vmaxReverse;
	}
	
	public LinkPair getPair() {
		return pair;
	}
	
	public Length getLength() {
		return length;
	}
	

	public  String getStart() {
		return this.pair.getStart();
	}

	public String getEnd() {
		return this.pair.getEnd();
	}
	
	public Velocity getVmax() {
		return vmax;
	}
	
	public Velocity getVmaxReverse() {
		return vmaxReverse;
	}
	
	/**
	 * Replaces the length; equality and hash use only the pair, so a LinkInfo stays findable in
	 * hash collections after this call.
	 */
	public void updataLength(Length length){
		this.length = length;
	}
	
	public boolean isIncluded(String nodeId){
		if (nodeId.equals(getStart()) || nodeId.equals(getEnd()))
			return true;
		
		return false;
	}

	/**
	 * Both this and getAnotherNodeId return null for a node not on the link, but here a null
	 * nodeId throws instead of giving null.
	 */
	public String findAnotherNodeId(String nodeId){
		if (!isIncluded(nodeId)) return null;
		
		return nodeId.equals(getStart()) ? getEnd() : getStart();
	}
	
	public String getAnotherNodeId(String nodeId){
		if (getStart().equals(nodeId) )
			return getEnd();
		
		if (getEnd().equals(nodeId))
			return getStart();
		
		return null;
	}
	
	private LinkPair pair;
	private Length length;
	private Velocity vmax;
	private Velocity vmaxReverse;
	
	
	/**
	 * Two links are equal exactly when their pairs are equal; length and speed limits are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pair == null) ? 0 : pair.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LinkInfo other = (LinkInfo) obj;
		if (pair == null) {
			if (other.pair != null)
				return false;
		} else if (!pair.equals(other.pair))
			return false;
		return true;
	}
}
