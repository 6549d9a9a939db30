/*
 * Edits a delimited text file on each call by reading all of its lines, changing the list in
 * memory and rewriting the whole file in the platform default charset. A row's key is built from
 * its leading columns, so alter and delete match rows on the same joined form, while insert
 * appends the row as given. Input and output failures are rethrown as UncheckedIOException.
 */
package cymenia.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * inserts, alters and deletes the rows of a separated text file. The key of a row
 * is its columns 0..keyIndex joined by "%".
 */
public class CrudCSV {

	private static final String KEY_SEPARATOR = "%"; //$NON-NLS-1$

	private Path file;

	private String separator;

	private int keyIndex;

	public CrudCSV(String file, String separator) {
		this(file, separator, 0);
	}

	/**
	 * @param keyIndex index of the last key column
	 */
	public CrudCSV(String file, String separator, int keyIndex) {
		this.file = Paths.get(file);
		this.separator = separator;
		this.keyIndex = keyIndex;
	}

	public void insert(String key, String[] values) {
		List<String> lines = read();
		lines.add(String.join(separator, values));
		write(lines);
	}

	public void alter(String key, String[] values) {
		List<String> lines = read();
		for (int i = 0; i < lines.size(); i++) {
			// Replaces every row whose key matches, not only the first one.
			if (key.equals(getKey(lines.get(i)))) {
				lines.set(i, String.join(separator, values));
			}
		}
		write(lines);
	}

	public void delete(String key) {
		List<String> lines = read();
		lines.removeIf(line -> key.equals(getKey(line)));
		write(lines);
	}

	private String getKey(String line) {
		// Pattern.quote makes the separator match literally, so "|" or "." split correctly, and
		// the -1 limit keeps trailing empty columns; for example, with keyIndex 1 the row "A;B;C"
		// gives the key "A%B".
		String[] columns = line.split(Pattern.quote(separator), -1);
		return String.join(KEY_SEPARATOR, Arrays.copyOf(columns, Math.min(columns.length, keyIndex + 1)));
	}

	private List<String> read() {
		try {
			// A missing file reads as an empty list, so the first insert creates the file.
			return Files.exists(file) ? new ArrayList<String>(Files.readAllLines(file, Charset.defaultCharset()))
					: new ArrayList<String>();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(List<String> lines) {
		try {
			Files.write(file, lines, Charset.defaultCharset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
