/*
 * Reads per-line timetable XML files and a circulation file with StAX events, filling two maps:
 * train number to TrainInfo, and circulation ID to an ordered list of train numbers. read must be
 * called before the getters return anything. It reads one .rst file per network line, then the
 * circulation file, all under the dat subdirectory. processTrain turns train elements into
 * TrainInfo, and processEntry turns entry elements into EntryInfo, with times parsed by parseTime.
 * A train is stored when its closing tag is seen. Missing files are skipped and read errors are
 * printed, keeping whatever was stored before the failure.
 */
package cymenia.parser.railsys7.timetable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.timetable.dto.EntryInfo;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * @associates <{cymenia.parser.railsys7.timetable.TrainInfo}>
 */
public class TimetableReader {

	public static TimetableReader getInstance(Path timetablePath) {
		return new TimetableReader(timetablePath);
	}

	private TimetableReader(Path timetablePath) {
		this.timetablePath = timetablePath;
	}

	public void read(IInfrastructureServiceUtility infraServiceUtil) {

		// 各路線について時刻表が保存されたファイルを読み込む
		for (Line line : infraServiceUtil.getNetworkService().allLines()) {

			// For example, a line named North is read from dat/North.rst under timetablePath; a
			// missing file is skipped inside readTimetableForLine.
			String rstFileName = timetablePath.resolve(
					"dat").resolve(line.getName() + ".rst").toString();

			readTimetableForLine(rstFileName);
		}

		// 循環時刻表を読み込む
		String circulationFileName = timetablePath.resolve(
				"dat").resolve("circulations.xml").toString();
		readCirculations(circulationFileName);
	}

	public Map<String, TrainInfo> getTrainInfo() {
		// Both getters return read-only views of the live maps rather than copies, so they show
		// anything a later read call adds.
		return Collections.unmodifiableMap(trainInfoMap);
	}

	public Map<String, List<String>> getCirculations() {
		return Collections.unmodifiableMap(circulationMap);
	}

	private void readCirculations(String circulationFileName) {

		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// 外部エンティティを解決しない
			inputFactory.setProperty(
					XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			File file = new File(circulationFileName);

			// ファイルがなかったら読み込まない。エラー終了とする場合はここをthrowにする。
			if (!file.exists()) {
				return;
			}

			InputStream in = new FileInputStream(file);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(in);

			String id = null;
			List<String> trainList = new ArrayList<String>();

			// A circulation's train list is stored only when the next circulation element starts
			// or the stream ends. Train elements that appear before the first circulation go into
			// a list that is discarded.
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String localPart = startElement.getName().getLocalPart();
					if (localPart.equals("circulation")) {
						// 次の循環を読み込むときは一つ前に読んだものを登録する。
						if (id != null) {
							// A repeated circulation ID replaces the earlier list.
							circulationMap.put(id, trainList);
						}

						// 新しい循環の読み込み
						Attribute idAttr = startElement
								.getAttributeByName(new QName("ID"));
						// If the ID attribute is absent, getAttributeByName returns null and this
						// line throws NullPointerException, which neither catch block handles.
						id = idAttr.getValue();
						trainList = new ArrayList<String>();
					}
					if (localPart.equals("train")) {
						Attribute numberAttr = startElement
								.getAttributeByName(new QName("number"));
						String number = numberAttr.getValue();
						trainList.add(number);
					}
				}

			}

			// 最後の循環を登録する
			if (id != null) {
				circulationMap.put(id, trainList);
			}
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 引数のファイル名のxmlファイルを読み込み、trainInfoMapに指定番号の列車の情報を格納する。
	 * 
	 */
	private void readTimetableForLine(String rstFileName) {

		try {

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// 外部エンティティを解決しない
			inputFactory.setProperty(
					XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			File file = new File(rstFileName);

			// ファイルがなかったら読み込まない。エラー終了とする場合はここをthrowにする。
			if (!file.exists()) {
				return;
			}

			InputStream in = new FileInputStream(file);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(in);

			TrainInfo trainInfo = null;

			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				// ストリームから読み出したイベントがstartElement
				if (event.isStartElement()) {
					// StartElementに変換。
					StartElement startElement = event.asStartElement();
					// タグを取得する。各種タグを取得する。
					String localPart = startElement.getName().getLocalPart();

					// train tag.
					if (localPart.equals("train")) {
						// processTrain may return a TrainInfo already in the map from another
						// line's file, so entries for the same train number accumulate across
						// files. A null result means the following entries are ignored until the
						// next train element.
						trainInfo = processTrain(startElement);
					}

					// entry tag.
					if (localPart.equals("entry")) {
						EntryInfo entryInfo = processEntry(startElement);
						if (trainInfo != null && entryInfo != null)
							trainInfo.addEntry(entryInfo);
					}
				}
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String localPart = endElement.getName().getLocalPart();
					// train tag end.
					if (localPart.equals("train")) {
						if (trainInfo != null) {
							// Re-putting a TrainInfo that came from the map stores the same object
							// again; new trains are keyed by their composite number.
							trainInfoMap.put(trainInfo.getNumber(), trainInfo);
						}
						trainInfo = null;
					}
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private TrainInfo processTrain(StartElement element) {
		TrainInfo trainInfo = null;

		Attribute numberAttr = element.getAttributeByName(new QName("number"));
		Attribute numbervarAttr = element.getAttributeByName(new QName(
				"numbervar"));
		Attribute patternAttr = element.getAttributeByName(new QName("pattern"));
		Attribute classAttr = element.getAttributeByName(new QName("class"));
		Attribute typeNumberAttr = element.getAttributeByName(new QName(
				"typeNumber"));

		// Both number and typeNumber are required; without either, the train and all its entries
		// are skipped.
		if (numberAttr == null || typeNumberAttr == null) {
			// error!
			return trainInfo;
		}

		String number = null;
		if (numbervarAttr == null)
			number = numberAttr.getValue();
		else {
			// A variant is appended after an underscore, so it becomes a separate train. For
			// example, number 1234 with numbervar 2 gives 1234_2.
			number = numberAttr.getValue() + "_" + numbervarAttr.getValue();
		}

		trainInfo = trainInfoMap.get(number);

		// Pattern and class come only from the first occurrence of a number. Later occurrences
		// keep the existing values and type number.
		if (trainInfo == null) {
			trainInfo = new TrainInfo(number, typeNumberAttr.getValue());

			if (patternAttr != null)
				trainInfo.setPattern(patternAttr.getValue());
			if (classAttr != null)
				trainInfo.setTrainClass(classAttr.getValue());
		}

		return trainInfo;
	}

	private EntryInfo processEntry(StartElement element) {

		// entry tagを分解する
		Attribute stationIDAttr = element.getAttributeByName(new QName(
				"stationID"));
		Attribute trackIDAttr = element.getAttributeByName(new QName("trackID"));
		Attribute bstfahrwegAttr = element.getAttributeByName(new QName(
				"bstfahrweg"));
		Attribute typeAttr = element.getAttributeByName(new QName("type"));
		Attribute lineIDAttr = element.getAttributeByName(new QName("lineID"));
		Attribute stopTimeAttr = element.getAttributeByName(new QName(
				"stopTime"));
		Attribute minStopTimeAttr = element.getAttributeByName(new QName(
				"minStopTime"));
		Attribute departureTimeAttr = element.getAttributeByName(new QName(
				"departure"));

		// 必須要素がなければnullとする
		if (stationIDAttr == null || trackIDAttr == null
				|| bstfahrwegAttr == null || typeAttr == null) {
			// Entries lacking a required attribute or a departure time are dropped by the caller
			// because they return null.
			return null;
		}

		// departure timeがなければ"乗務員点呼"など、特殊タグとみなしてnullを返す。
		if (departureTimeAttr == null) {
			return null;
		}

		EntryInfo entryInfo = null;

		// Both durations are whole seconds. A non-integer value throws NumberFormatException,
		// which the caller's catch blocks don't cover. If only one of the two attributes is
		// present, both are ignored and the shorter factory is used.
		if (stopTimeAttr != null && minStopTimeAttr != null) {
			// stopTimeとminstopTimeのいずれも設定されている場合のみ。
			entryInfo = EntryInfo.create(stationIDAttr.getValue(),
					trackIDAttr.getValue(), bstfahrwegAttr.getValue(),
					typeAttr.getValue(),
					parseTime(departureTimeAttr.getValue()),
					Duration.fromTotalSecond(Integer
							.parseInt(stopTimeAttr.getValue())),
					Duration.fromTotalSecond(Integer
							.parseInt(minStopTimeAttr.getValue())));
		} else {
			entryInfo = EntryInfo.cretate(stationIDAttr.getValue(),
					trackIDAttr.getValue(), bstfahrwegAttr.getValue(),
					typeAttr.getValue(),
					parseTime(departureTimeAttr.getValue()));
		}

		// lineIDがあれば設定する
		if (lineIDAttr != null) {
			entryInfo.setLineId(lineIDAttr.getValue());
		}

		return entryInfo;
	}

	/**
	 * Expects three colon-separated integers and folds hours of 24 or more into days. For example,
	 * 49:05:10 gives day 2 at 01:05:10. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Time parseTime(String timeStr) {
		String[] timeComponents = timeStr.split(":");
		int day = 0;
		int hour = Integer.parseInt(timeComponents[0]);
		int minute = Integer.parseInt(timeComponents[1]);
		int second = Integer.parseInt(timeComponents[2]);

		if (hour >= 24) {
			day = hour / 24;
			hour = hour - 24 * day;
		}

		return Time.getInstance(day, hour, minute, second, 0);
	}

	// train番号から列車情報へのマップ
	private Map<String, TrainInfo> trainInfoMap = new HashMap<String, TrainInfo>();

	// 循環idから列車番号のリストへのマップ
	private Map<String, List<String>> circulationMap = new HashMap<String, List<String>>();

	private Path timetablePath;

}
