package cymenia.infrastructure.path.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Length;

/**
 * A sequence of connected edges.
 */
public interface IPath {
	public List<? extends IEdge> getEdges();

	public Length getLength();

	public RelativePosition getStartPosition();

	public RelativePosition getEndPosition();

	/**
	 * Appends the edges of the given path; the path is left as it was if they do
	 * not connect.
	 * 
	 * @return true, if appended
	 */
	public boolean append(IPath path);

	/**
	 * @return true, if the edge connects to the end of this path and was appended
	 */
	public boolean append(IEdge edge);

	public OverlapType getOverlapType(IPath otherPath);
}
