/*
 * A directed, typed edge between two FeatureNodes of a State graph. Types 0 and 1 mark FORWARD and
 * BACKWARD steps along one train's occupancies, and higher types encode an overlap between
 * resources of different trains.
 */
package cymenia.dispatching.reinforcement.feature;

import cymenia.infrastructure.path.dto.OverlapType;

public class FeatureEdge {
	public static final int FORWARD = 0;
	public static final int BACKWARD = 1;
	public static final int OVERLAP_OFFSET = 2;
	public static FeatureEdge getInstance(FeatureNode src, FeatureNode dest, int edgeType) {
		return new FeatureEdge(src, dest, edgeType);
	}
	
	private FeatureEdge(FeatureNode src, FeatureNode dest, int edgeType) {
		this.source = src;
		this.destination = dest;
		this.type = edgeType;
	}
	/**
	 * @return the source
	 */
	public FeatureNode getSource() {
		return source;
	}
	/**
	 * @return the destination
	 */
	public FeatureNode getDestination() {
		return destination;
	}
	
	/**
	 * Shifts the overlap value by OVERLAP_OFFSET, so overlap values 0 and 1 become types 2 and 3,
	 * past the two chain types.
	 */
	public static int calculateType(OverlapType overlapType) {
		return overlapType.getValue()+FeatureEdge.OVERLAP_OFFSET;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	private FeatureNode source;
	private FeatureNode destination;
	private int type;
}
