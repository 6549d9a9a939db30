package cymenia.infrastructure.path.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Coordinate;
import cymenia.units.Length;

public interface IEdge {
	/**
	 * @return the distance of start position from the start node in this edge
	 */
	public RelativePosition getStartPosition();

	/**
	 * @return the distance of end position from the start node in this edge
	 */
	public RelativePosition getEndPosition();
	
	public Length getLength();
	
	public OverlapType getOverlapType(IEdge otherEdge);
	
	public List<Coordinate> getCoordinates();
}
