/*
 * Drives the import of one infrastructure variant. It stores a network, reads the variant with
 * InfrastructureReader, and creates stations and lines. It then runs the junction, track, object,
 * station path and block parsers on the reader's RSL data. The order matters: the junction map
 * feeds tracks, station paths and blocks, and BlockParser needs the signals that
 * InfrastructureObjectParser puts into the object map.
 */
package cymenia.parser.railsys7.infrastructure;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.parser.railsys7.infrastructure.info.StationInfo;
import cymenia.parser.railsys7.project.InfrastructureVariant;
import cymenia.parser.railsys7.project.LineInformation;

public class InfrastructureParser {

	private IInfrastructureServiceUtility serviceUtility;
	private Path variantPath;
	/**
	 * Set by parse; getNetwork returns null before parse runs.
	 */
	private Network network;

	public static InfrastructureParser getInstance(Path variantPath, IInfrastructureServiceUtility serviceUtility) {
		return new InfrastructureParser(serviceUtility, variantPath);
	}

	private InfrastructureParser(IInfrastructureServiceUtility serviceUtility, Path variantPath) {
		this.serviceUtility = serviceUtility;
		this.variantPath = variantPath;
	}

	public void parse() {
		this.network = this.parseNetwork(this.variantPath);

		InfrastructureReader reader = InfrastructureReader.getInstance(new InfrastructureVariant(this.variantPath));
		reader.Read();

		Map<String, Station> stationMap = this.createStations(reader);
		this.createLines(reader, stationMap);

		JunctionParser junctionParser = new JunctionParser(this.serviceUtility, reader.getRSLDatabase(), stationMap);
		Map<String, InfrastructureElement> junctionMap = junctionParser.parse();
		junctionParser.connectJunctionsWithoutTracks(junctionMap);
		
		TrackParser trackParser = new TrackParser(serviceUtility, reader.getRSLDatabase(), stationMap);
		trackParser.parse(junctionMap);

		InfrastructureObjectParser objectParser = new InfrastructureObjectParser(serviceUtility, reader.getRSLDatabase());
		objectParser.parse();
		
		StationPathParser routeParser = new StationPathParser(serviceUtility, reader.getRSLDatabase());
		routeParser.parse(this.network, stationMap, junctionMap);
		
		BlockParser blockParser = new BlockParser(serviceUtility, reader.getRSLDatabase());
		blockParser.parse(junctionMap);
	}

	public Network getNetwork() {
		return this.network;
	}
	
	/**
	 * Names the network after the folder that contains the variant path, so /data/netA/variant1
	 * gives netA; the path must have a parent.
	 */
	private Network parseNetwork(Path variantPath) {
		String name = variantPath.getParent().getFileName().toString();
		Network network = Network.createNetwork(null, name);

		// Store network
		this.serviceUtility.getNetworkService().storeNetwork(network);
		return network;
	}

	/**
	 * Keys each station by its RSL station id; the map holds the instances returned by
	 * storeStation.
	 */
	private Map<String, Station> createStations(InfrastructureReader reader) {
		Map<String, Station> stationMap = new HashMap<>();
		for (StationInfo stationInfo : reader.getRSLDatabase().getStationMap().values()) {
			Station inStation = network.createStation(null, stationInfo.getId(), stationInfo.getName(),
					stationInfo.getCoordinate());
			Station station = serviceUtility.getNetworkService().storeStation(inStation);

			stationMap.put(stationInfo.getId(), station);
		}

		return stationMap;
	}

	/**
	 * Each local line is stored with its id passed for both string arguments. It then gets its own
	 * stations and every station of each neighbouring line, taken from the global lines by id, so
	 * every neighbour id must appear among the global lines. addStationToLine is called once per
	 * occurrence, including repeats.
	 */
	private Map<String, Line> createLines(InfrastructureReader reader, Map<String, Station> stationMap) {
		Map<String, Collection<StationInfo>> gloableLineStations = new HashMap<>();
		for (LineInformation lineInfo : reader.getGlobalLines()) {
			gloableLineStations.put(lineInfo.getId(), lineInfo.getStations());
		}

		Map<String, Line> lineMap = new HashMap<>();
		for (LineInformation lineInfo : reader.getLocalLines()) {
			Line inLine = network.createLine(null, lineInfo.getId(), lineInfo.getId());
			Line line = serviceUtility.getNetworkService().storeLine(inLine);

			for (StationInfo stationInfo : lineInfo.getStations()) {
				Station station = stationMap.get(stationInfo.getId());
				serviceUtility.getLineService().addStationToLine(line, station);
			}

			for (LineInformation dependentLine : lineInfo.getNeighbors()) {
				for (StationInfo stationInfo : gloableLineStations.get(dependentLine.getId())) {
					Station station = stationMap.get(stationInfo.getId());
					serviceUtility.getLineService().addStationToLine(line, station);
				}
			}

			lineMap.put(lineInfo.getId(), line);
		}

		return lineMap;
	}
	
}
