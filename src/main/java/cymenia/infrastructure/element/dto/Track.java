package cymenia.infrastructure.element.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.units.Coordinate;

/**
 * Plain track: ports 1 and 2, links 1-2 and 2-1.
 */
public class Track extends InfrastructureElement {
	private static final long serialVersionUID = 1L;

	private List<Coordinate> coordinateAtLink12;

	Track(Integer id, String name, String description, Station station) {
		super(1, id, name, description, station, 2, new int[][] { { 1, 2 } });
	}

	/**
	 * @return the polyline of the track from port 1 to port 2; without one, the
	 *         straight line between the two ports
	 */
	public List<Coordinate> getCoordinateAtLink12() {
		if (coordinateAtLink12 != null) {
			return coordinateAtLink12;
		}
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		coordinates.add(findPort(1).getCoordinate());
		coordinates.add(findPort(2).getCoordinate());
		return coordinates;
	}

	public void setCoordinateAtLink12(List<Coordinate> coordinates) {
		this.coordinateAtLink12 = coordinates;
	}
}
