package cymenia.parser.railsys7.infrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import cymenia.parser.railsys7.project.InfrastructureVariant;
import cymenia.parser.railsys7.project.LineInformation;

/**
 * Reads all line files ({@code dat/<line>.rsl}) of an infrastructure variant into one {@link RSLData}. The lines
 * of the variant are both its global and its local lines; a line's neighbours are the lines whose nodes
 * ({@code <node>.<line>}) its file refers to.
 */
public class InfrastructureReader {

	// attributes that hold node IDs
	private static final List<String> NODE_ATTRIBUTES = Arrays.asList("source", "target", "referenceNode", "start",
			"endOfMainTrack", "endOfBranchTrack", "startOfMainTrack", "startOfBranchTrack", "nodes", "presignal");

	private InfrastructureVariant variant;
	private RSLData rslData = new RSLData();
	/**
	 * Insertion order keeps the sorted file order for the collections the getters return.
	 */
	private Map<String, LineInformation> lineMap = new LinkedHashMap<>();

	public static InfrastructureReader getInstance(InfrastructureVariant variant) {
		return new InfrastructureReader(variant);
	}

	private InfrastructureReader(InfrastructureVariant variant) {
		this.variant = variant;
	}

	public void Read() {
		List<Path> files = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(variant.getDataPath(), "*.rsl")) {
			for (Path file : stream) {
				files.add(file);
			}
		} catch (IOException e) {
			// A data directory that cannot be read becomes an IllegalArgumentException naming the
			// path.
			throw new IllegalArgumentException("No line files in " + variant.getDataPath(), e);
		}
		// Sorting makes the order of loading and of the lines independent of the order the
		// directory listing returns.
		Collections.sort(files);

		for (Path file : files) {
			String fileName = file.getFileName().toString();
			// The line id is the file name without ".rsl". All ids are registered before any file
			// is scanned, so a reference to a line whose file comes later in the order still
			// resolves.
			String lineId = fileName.substring(0, fileName.length() - ".rsl".length());
			lineMap.put(lineId, new LineInformation(lineId));
		}
		for (Path file : files) {
			String fileName = file.getFileName().toString();
			LineInformation line = lineMap.get(fileName.substring(0, fileName.length() - ".rsl".length()));
			rslData.preLoad(file.toString(), line);
			findNeighbors(file, line);
		}
	}

	public RSLData getRSLDatabase() {
		return rslData;
	}

	public Collection<LineInformation> getGlobalLines() {
		return Collections.unmodifiableCollection(lineMap.values());
	}

	public Collection<LineInformation> getLocalLines() {
		// Returns the same view as getGlobalLines.
		return Collections.unmodifiableCollection(lineMap.values());
	}

	private void findNeighbors(Path file, LineInformation line) {
		try (InputStream in = Files.newInputStream(file)) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// With external entities off, a line file cannot pull in content from outside itself
			// while it is parsed.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (!event.isStartElement()) {
					continue;
				}
				Iterator<Attribute> attributes = event.asStartElement().getAttributes();
				while (attributes.hasNext()) {
					Attribute attribute = attributes.next();
					if (!NODE_ATTRIBUTES.contains(attribute.getName().getLocalPart())) {
						continue;
					}
					// One attribute may list several node ids separated by whitespace. The text
					// after the last dot is the line id, so "n7.L2" names line "L2". An empty
					// value gives one empty id with no dot, which is ignored.
					for (String nodeId : attribute.getValue().trim().split("\\s+")) {
						int dot = nodeId.lastIndexOf('.');
						LineInformation other = dot < 0 ? null : lineMap.get(nodeId.substring(dot + 1));
						// Ids with no dot, or whose suffix names no registered line, add no
						// neighbour.
						if (other != null) {
							line.addNeighbor(other);
						}
					}
				}
			}
			eventReader.close();
		} catch (IOException | XMLStreamException e) {
			// Read and XML errors are wrapped in an exception that names the failing file.
			throw new IllegalArgumentException("Cannot read " + file, e);
		}
	}
}
