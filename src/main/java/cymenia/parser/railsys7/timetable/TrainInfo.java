/*
 * Holds one train's number, type number, optional pattern and class, and its timetable entries
 * keyed by departure time. The entries are handed out as a list sorted in EntryInfo's natural
 * order.
 */
package cymenia.parser.railsys7.timetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.timetable.dto.EntryInfo;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * @associates <{cymenia.timetable.dto.EntryInfo}>
 */
public class TrainInfo {

	public TrainInfo(String number, String trainTypeNumber) {
		this.number = number;
		this.trainTypeNumber = trainTypeNumber;
	}

	/**
	 * Copies the identifying fields and passes each entry through
	 * EntryInfo.createWithDepatureTimeExtension, so the copy has its own entry map and list.
	 */
	public static TrainInfo createWithExtension(TrainInfo trainInfo,
			Duration extension) {
		// 新しく作り、returnする時刻表
		TrainInfo newTrainInfo = new TrainInfo(trainInfo.number,
				trainInfo.trainTypeNumber);
		newTrainInfo.setPattern(trainInfo.getPattern());
		newTrainInfo.setTrainClass(trainInfo.getTrainClass());

		for (EntryInfo oldEntry : trainInfo.getEntries()) {
			newTrainInfo.addEntry(EntryInfo.createWithDepatureTimeExtension(
					oldEntry, extension));
		}

		return newTrainInfo;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getTrainClass() {
		return trainClass;
	}

	public void setTrainClass(String trainClass) {
		this.trainClass = trainClass;
	}

	public String getNumber() {
		return number;
	}

	public String getTrainTypeNumber() {
		return trainTypeNumber;
	}

	public void addEntry(EntryInfo entry) {
		// Entries with equal departure times replace each other; if two entries are both at
		// 08:00:00, only the later-added one is kept.
		entryMap.put(entry.getDepartureTime(), entry);
	}

	List<EntryInfo> getEntries() {
		// The sorted list is built on the first call that finds it empty and is reused after that.
		// All entries must therefore be added before the entries are first read.
		if (entries.size() == 0) {
			sort();
		}
		return Collections.unmodifiableList(entries);
	}

	private void sort() {
		entries.addAll(entryMap.values());
		Collections.sort(entries);
	}

	private String number;

	private String trainTypeNumber;

	private String pattern;

	private String trainClass;

	private List<EntryInfo> entries = new ArrayList<EntryInfo>();

	private Map<Time, EntryInfo> entryMap = new HashMap<Time, EntryInfo>();
}
