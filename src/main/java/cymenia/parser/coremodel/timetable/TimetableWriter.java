/*
 * Builds a railML 2.2 DOM document from every train group the timetable service returns and writes
 * it, indented, to the path passed to saveTimetable. The timetable part is laid out as trainParts,
 * trains and trainGroups containers, filled in one pass over groups, their trips and each trip's
 * sections, so the ids written for parts and trains match the refs that point at them and the
 * container order matches the order the parser needs.
 */
package cymenia.parser.coremodel.timetable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cymenia.timetable.dto.TrainGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;

public class TimetableWriter {
	private ITimetableServiceUtility serviceUtility;
	private String filePath;

	public static TimetableWriter getInstance(ITimetableServiceUtility serviceUtility, String fullFilePath){
		return new TimetableWriter(serviceUtility, fullFilePath);
	}

	private TimetableWriter(ITimetableServiceUtility serviceUtility, String fullFilePath){
		this.serviceUtility = serviceUtility;
		filePath = fullFilePath;
	}

	/**
	 * Output goes to the path argument; FileOutputStream creates or overwrites the file and fails
	 * with FileNotFoundException when it cannot.
	 */
	public void saveTimetable(String path) throws ParserConfigurationException, FileNotFoundException, TransformerException{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();

		Element rootElement = doc.createElement("railml");
		rootElement.setAttribute("version", "2.2");
		doc.appendChild(rootElement);

		Element infrastructure = doc.createElement("infrastructure");
		rootElement.appendChild(infrastructure);
		writeInfrastructureNode(infrastructure);//TODO write infra

		Element rollingstock = doc.createElement("rollingstock");
		rootElement.appendChild(rollingstock);
		writeRollingStockNode(rollingstock);//TODO write rs

		Element timetable = doc.createElement("timetable");
		rootElement.appendChild(timetable);
		writeTimetableNode(doc, timetable);

		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new FileOutputStream(path));
		transformer.transform(source, result);
	}

	private void writeInfrastructureNode(Element infrastructure) {
		
	}

	private void writeRollingStockNode(Element rollingstock) {
		
	}

	private void writeTimetableNode(Document doc, Element timetable) {
		// The three containers are appended before any content, so their order in the output is
		// fixed whatever the loops add.
		Element trainParts = doc.createElement("trainParts");
		timetable.appendChild(trainParts);

		Element trains = doc.createElement("trains");
		timetable.appendChild(trains);

		Element trainGroups = doc.createElement("trainGroups");
		timetable.appendChild(trainGroups);

		for(TrainGroup trainGroup : serviceUtility.getTimetableService().findAllTrainGroups()){
			Element trainGroupElem = doc.createElement("trainGroup");
			trainGroupElem.setAttribute("id", trainGroup.getName());
			trainGroupElem.setAttribute("description", trainGroup.getDescrption());
			trainGroups.appendChild(trainGroupElem);

			// Sequence numbers start at 1 and count trips within the group; j below does the same
			// for sections within a trip.
			int i = 1;//number of train in group
			for(Trip trip : trainGroup.getTripList()){
				//add reference to train group
				Element trainRef = doc.createElement("trainRef");
				trainRef.setAttribute("sequence", String.valueOf(i));
				trainRef.setAttribute("ref", trip.getNumber());
				trainGroupElem.appendChild(trainRef);

				Element train = doc.createElement("train");
				train.setAttribute("id", trip.getNumber());
				train.setAttribute("type", "operational");
				// The group name is removed once from the trip number and is read as a regular
				// expression; group IC with trip IC12 gives train number 12.
				train.setAttribute("trainNumber", trip.getNumber().replaceFirst(trainGroup.getName(), ""));
				train.setAttribute("description", trip.getDescription());
				trains.appendChild(train);

				int j = 1;//number of trainPart in train
				for(TripSection tripSection : trip.getTripSections()){

					Element trainPartSequence = doc.createElement("trainPartSequence");
					trainPartSequence.setAttribute("sequence", String.valueOf(j));

					Element trainPartRef = doc.createElement("trainPartRef");
					// The reference is the trip number, a dash and the section's position, e.g.
					// IC12-2 for the second section, the same string used as the trainPart id
					// below.
					trainPartRef.setAttribute("ref", trip.getNumber() + "-" + String.valueOf(j));

					trainPartSequence.appendChild(trainPartRef);
					train.appendChild(trainPartSequence);

					Element trainPart = doc.createElement("trainPart");
					trainPart.setAttribute("id", trip.getNumber() + "-" + String.valueOf(j));
					trainPart.setAttribute("trainNumber", trip.getNumber().replaceFirst(trainGroup.getName(), ""));
					trainPart.setAttribute("description", trip.getDescription());

					Element formationTT = doc.createElement("formationTT");
					// The parser resolves this code back through findTrainDefinitionByCode.
					formationTT.setAttribute("formationRef", tripSection.getTrainDefinition().getCode());
					trainPart.appendChild(formationTT);

					Element ocpsTT = doc.createElement("ocpsTT");
					for(TripElement tripElement : tripSection.getTripElements()){

						Element ocpTT = doc.createElement("ocpTT");
						ocpTT.setAttribute("ocpRef", tripElement.getReference());
						// A zero dwell timespan marks the point as passed, any other as a stop.
						ocpTT.setAttribute("ocpType", tripElement.getDwellTimespan().isZero()?"pass":"stop");


						Element times = doc.createElement("times");
						times.setAttribute("scope", "scheduled");
						// The seconds-resolution time string gets a literal .0 appended.
						times.setAttribute("arrival", tripElement.getArriveTime().toStringInHMS() + ".0");
						times.setAttribute("departure", tripElement.getDepartureTime().toStringInHMS() + ".0");
						ocpTT.appendChild(times);

						ocpsTT.appendChild(ocpTT);
					}
					trainPart.appendChild(ocpsTT);

					trainParts.appendChild(trainPart);

					j+=1;
				}
				i+=1;
			}
		}
	}
}
