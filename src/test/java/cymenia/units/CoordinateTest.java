/*
 * Checks that coordinates behave as value keys in a hash map, and that distance and interpolation
 * work on the 3-4-5 triangle from (0,0) to (30,40).
 */
package cymenia.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CoordinateTest {

	@Test
	public void equalCoordinatesShareAMapEntryAndInterpolate() {
		Map<Coordinate, String> ports = new HashMap<Coordinate, String>();
		ports.put(Coordinate.fromXY(1.5, -2.0), "port");
		assertEquals("port", ports.get(Coordinate.fromXY(1.5, -2.0)));
		// The order of x and y matters: swapped values make a different coordinate.
		assertNotEquals(Coordinate.fromXY(1.5, -2.0), Coordinate.fromXY(-2.0, 1.5));

		Coordinate from = Coordinate.fromXY(0, 0);
		Coordinate to = Coordinate.fromXY(30, 40);
		assertEquals(50.0, Coordinate.getDistance(from, to), 1e-9);
		// 20 % of the way from (0,0) to (30,40) is (0.2 * 30, 0.2 * 40) = (6,8); at 100 % the
		// result equals the end point.
		assertEquals(Coordinate.fromXY(6, 8), Coordinate.getCoordinateByPercentage(from, to, Percentage.fromDouble(0.2)));
		assertEquals(to, Coordinate.getCoordinateByPercentage(from, to, Percentage.fromDouble(1.0)));
	}
}
