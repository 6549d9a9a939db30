/*
 * Turns the timetable files under a directory into stored trips and circulation definitions. parse
 * builds a name-to-station map and has TimetableReader load every train and circulation. It
 * converts each TrainInfo to a Trip through convertToTrip and stores only the trips that pass
 * isValid. Circulations are resolved afterwards by looking trips up by number in the timetable
 * service, so the trips must be stored first. The three service utilities are supplied once at
 * construction and used for every later lookup and store.
 */
package cymenia.parser.railsys7.timetable;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.IEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.timetable.dto.CirculationDefinition;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Length;

/**
 * @associates <{cymenia.parser.railsys7.timetable.TrainInfo}>
 */
public class TimetableParser {

	/**
	 * The constructor is private, so this is the only way to get an instance; nothing is read or
	 * checked until parse is called.
	 */
	public static TimetableParser getInstance(Path timetablePath,
			ITimetableServiceUtility timetableServiceUtility,
			IInfrastructureServiceUtility infraServiceUtility,
			IRollingStockServiceUtility rollingStockServiceUtility) {

		return new TimetableParser(timetablePath, timetableServiceUtility,
				infraServiceUtility, rollingStockServiceUtility);
	}

	private TimetableParser(Path timetablePath,
			ITimetableServiceUtility timtableServiceUtility,
			IInfrastructureServiceUtility infraServiceUtility,
			IRollingStockServiceUtility rollingStockServiceUtility) {
		this.timetablePath = timetablePath;
		this.timetableServiceUtility = timtableServiceUtility;
		this.infraServiceUtility = infraServiceUtility;
		this.rollingStockServiceUtility = rollingStockServiceUtility;
		this.stationMap = new HashMap<String, Station>();
	}

	public void parse() {

		// 駅の名前マップを作成
		Collection<Station> stations = infraServiceUtility.getNetworkService()
				.allStations();
		for (Station station : stations) {
			// Keyed by name, so a later station with the same name replaces an earlier one.
			stationMap.put(station.getName(), station);
		}

		// 時刻表を読み込む。
		TimetableReader reader = TimetableReader.getInstance(timetablePath);
		reader.read(infraServiceUtility);

		// 列車定義を変換して保存
		for (TrainInfo trainInfo : reader.getTrainInfo().values()) {
			// 列車定義を作成
			Trip trip = convertToTrip(trainInfo);

			// convertToTrip returns null when the train type or the section can't be resolved.
			// isValid rejects that and also trips whose paths don't join up, so such trains are
			// dropped without any message.
			if (isValid(trip)) {
				timetableServiceUtility.getTimetableService().storeTrip(trip);
			}
		}

		// 循環を変換して保存
		for (Map.Entry<String, List<String>> entry : reader.getCirculations()
				.entrySet()) {
			CirculationDefinition circulationDef = CirculationDefinition
					.create(entry.getKey(), null);
			for (String trainNumber : entry.getValue()) {
				Trip trip = timetableServiceUtility.getTimetableService()
						.findTripByNumber(trainNumber);
				// A number whose trip was dropped or never read is skipped, so a circulation may
				// end up with fewer trips, or none, and is still stored.
				if (trip != null) {
					circulationDef.addTrip(trip);
				}
			}

			timetableServiceUtility.getTimetableService()
					.storeCirculationDefinition(circulationDef);
		}

	}

	private boolean isValid(Trip trip) {

		// nullなら無効
		if (trip == null)
			return false;

		// tripSectionsがないなら無効
		if (trip.getTripSections().size() == 0)
			return false;

		// 各tripSectionが有効化？
		for (TripSection section : trip.getTripSections()) {
			if (!isValid(section)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A section is valid when each element's path starts exactly where the previous element's path
	 * ended, and when consecutive edges within a checked path join in one of the accepted ways.
	 */
	private boolean isValid(TripSection section) {

		// ReferencePoint全体でループする。
		List<TripElement> course = section.getTripElements();
		RelativePosition lastReferencePointEndPosition = null;

		for (TripElement element : course) {
			LinkPath path = element.getPath();

			// ReferencePointの始点が疑似ReferencePointの終点と同じなら進める。
			if (lastReferencePointEndPosition != null) {
				if (!lastReferencePointEndPosition.equals(path
						.getStartPosition())) {
					return false;
				}

				// Edge全体でループする。
				RelativePosition lastEdgeEndPosition = null;
				// Only elements after the first reach this edge check. An edge is accepted in four
				// cases: it is the first edge, it starts where the previous edge ended, or it
				// starts at the reverse of that end. The fourth case is a link crossing: the
				// previous edge ended at the full length of its link, and this edge starts at
				// distance 0 on the link whose start port is that link's end-port neighbour.
				for (IEdge edge : path.getEdges()) {

					// Edgeの先頭の疑似Edgeがある場合

					if (lastEdgeEndPosition == null) {
						// 最初の疑似Edge-skip
					} else if (lastEdgeEndPosition.equals(edge
							.getStartPosition())) {
						// 中間疑似Edge-skip
					} else if (lastEdgeEndPosition.getReverse().equals(
							edge.getStartPosition())) {
						// 向きを変えた中間疑似Edge-skip
					} else if (lastEdgeEndPosition.getLink().getEndPort()
							.getNeighbour()
							.equals(edge.getStartPosition().getLink()
									.getStartPort())
							&& lastEdgeEndPosition.getDistance().equals(
									lastEdgeEndPosition.getLink()
											.getTotalLength())
							&& edge.getStartPosition().getDistance()
									.equals(Length.fromMeter(0))) {
						// ファントムtrainElement-skip
					} else {
						// それ以外はダメ
						return false;
					}
					// Edge ends are tracked only within one path; the next path's edge check
					// starts again from null.
					lastEdgeEndPosition = edge.getEndPosition();
				}
			}

			lastReferencePointEndPosition = path.getEndPosition();
		}
		return true;
	}

	/**
	 * Returns null rather than a partial trip when no train definition matches the type number or
	 * when no section can be built from the entries.
	 */
	private Trip convertToTrip(TrainInfo trainInfo) {
		// 列車番号とパターンを設定する。
		Trip trip = Trip.createTrip(trainInfo.getNumber(),
				trainInfo.getPattern());

		// TrainDefinitionを探す
		// nullの場合はnullを返す

		TrainDefinition trainDef = rollingStockServiceUtility
				.getRollingStockService().findTrainDefinitionByCode(
						trainInfo.getTrainTypeNumber());
		if (trainDef == null) {
			return null;
		}

		// 走行区間を設定する。
		TripSection section = TripSection.createTripSection(trainDef,
				trainInfo.getEntries(), infraServiceUtility);

		if (section != null) {
			trip.addTripSection(section);
			return trip;
		} else {
			return null;
		}
	}

	private Path timetablePath;
	private Map<String, Station> stationMap;

	private IInfrastructureServiceUtility infraServiceUtility;
	private IRollingStockServiceUtility rollingStockServiceUtility;
	private ITimetableServiceUtility timetableServiceUtility;

}
