/*
 * Writes small semicolon-separated files, then inserts, alters and deletes rows by key through the
 * CSV helper. It checks the exact lines left on disk, header first.
 */
package cymenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CrudCSVTest {

	@TempDir
	Path dir;

	@Test
	public void insertsAltersAndDeletesRowsByKey() throws Exception {
		Path file = dir.resolve("port.csv");
		Files.writeString(file, "Element_Name;Number;X;Y"); // header as the parser writes it, no line end
		CrudCSV ports = new CrudCSV(file.toString(), ";", 1);
		// Keys join the first two columns with %, so W1%1 and W1%2 address different rows of the
		// same element.
		ports.insert("W1%1", new String[] { "W1", "1", "0.0", "0.0" });
		ports.insert("W1%2", new String[] { "W1", "2", "5.0", "0.0" });
		ports.insert("W2%1", new String[] { "W2", "1", "9.0", "0.0" });
		ports.alter("W1%2", new String[] { "W1", "2", "6.0", "1.0" });
		ports.delete("W1%1");
		// The altered row stays where it was inserted, the deleted one is gone, and the header
		// written without a line end still comes out as its own line.
		assertEquals(List.of("Element_Name;Number;X;Y", "W1;2;6.0;1.0", "W2;1;9.0;0.0"), Files.readAllLines(file));

		Path tracks = dir.resolve("track.csv");
		Files.writeString(tracks, "Name;Station_Name;Description;Length\nT1;S;a;10\nT2;S;b;20\n");
		// Here rows are addressed by the name in the first column alone, as the T1 and T2 keys
		// show.
		CrudCSV trackTb = new CrudCSV(tracks.toString(), ";");
		trackTb.alter("T2", new String[] { "T2", "S", "b", "25" });
		trackTb.delete("T1");
		assertEquals(List.of("Name;Station_Name;Description;Length", "T2;S;b;25"), Files.readAllLines(tracks));
	}
}
