/*
 * Common read-only view of a parsed vehicle's top speed, mass and length.
 */
package cymenia.parser.railsys7.rollingstock;

import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public interface IRollingStockInfo {

	Velocity getMaxVelocity();

	Mass getMass();

	Length getLength();

}
