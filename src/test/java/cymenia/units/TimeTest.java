/*
 * Checks time arithmetic across the hour and across midnight, signed differences, and ordering
 * that agrees with equals and hashCode. It also checks that the text the HMS formatter writes
 * reads back as the same time.
 */
package cymenia.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class TimeTest {

	@Test
	public void addsAndSubtractsAcrossHoursAndMidnight() {
		Time t = Time.getInstance(8, 59, 30).add(Duration.fromTotalSecond(45.5));
		assertEquals("09:00:15.500", t.toString());
		assertEquals("08:01:30", Time.getInstance(9, 1, 30).subtract(Duration.getInstance(0, 1, 0, 0, 0)).toString());
		Time pastMidnight = Time.getInstance(23, 59, 0).add(Duration.fromTotalSecond(120));
		// 23:59:00 plus 120 s is 86460 s; it equals this five-argument instance and the one built
		// from 86460 seconds, and its text runs on to 24:01:00 instead of wrapping to 00:01:00.
		assertEquals(Time.getInstance(1, 0, 1, 0, 0), pastMidnight);
		assertEquals("24:01:00", pastMidnight.toString());
		assertEquals(Time.getInstance(86460), pastMidnight);
	}

	@Test
	public void differenceIsSignedAndOrderAgreesWithEquality() {
		Time a = Time.getInstance(7, 0, 0);
		Time b = Time.getInstance(7, 2, 30);
		assertEquals(150.0, b.getDifference(a).getTotalSeconds(), 1e-9);
		assertEquals(-150.0, a.getDifference(b).getTotalSeconds(), 1e-9);
		// The difference from midnight is 7 h, 7 * 3600 * 1000 = 25,200,000 ms.
		assertEquals(7 * 3600 * 1000.0, a.getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond(), 1e-9);
		assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
		assertEquals(0, a.compareTo(Time.getInstance(a)));

		TreeMap<Time, String> sorted = new TreeMap<Time, String>();
		sorted.put(b, "b");
		sorted.put(a, "a");
		// 25200 s is 7:00:00, equal to a, so the TreeMap replaces a's value with a2 and keeps two
		// entries.
		sorted.put(Time.getInstance(25200), "a2");
		assertEquals("[a2, b]", sorted.values().toString());
		Map<Time, String> byTime = new HashMap<Time, String>();
		byTime.put(a, "a");
		// 0 h 420 min comes out as 7:00:00, so it equals a and finds a's entry by hash.
		assertEquals("a", byTime.get(Time.getInstance(0, 420, 0)));
	}

	@Test
	public void readsWhatTheTimetableWriterWrites() {
		Time t = Time.getInstance(25, 3, 4);
		assertEquals("25:03:04", t.toStringInHMS());
		// A trailing .0 on the seconds parses back to the same time.
		assertEquals(t, Time.fromString(t.toStringInHMS() + ".0"));
		assertEquals(t, Time.fromString("25:03:04"));
	}
}
