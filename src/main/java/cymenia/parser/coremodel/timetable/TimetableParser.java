/*
 * Reads timetable.railml from the configured directory with a StAX event reader and rebuilds the
 * timetable through the service utilities. Start elements fill local state (train part id, train
 * definition, entry list, stop reference and times, current trip, group data), and matching end
 * elements turn that state into entries, TripSection, Trip and TrainGroup objects stored through
 * the timetable service. Sections are kept by id and trips by number so later trainPartRef and
 * trainRef elements can find them, so the file must list train parts before trains and trains
 * before the groups referring to them.
 */
package cymenia.parser.coremodel.timetable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.timetable.dto.EntryInfo;
import cymenia.timetable.dto.TrainGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Time;

public class TimetableParser {
	private IInfrastructureServiceUtility infraUtility;
	private IRollingStockServiceUtility rsUtility;
	private ITimetableServiceUtility ttUtility;
	private String filePath;

	/**
	 * Each call builds a new parser; fullFilePath is a directory to which parse appends the file
	 * name.
	 */
	public static TimetableParser getInstance(IInfrastructureServiceUtility infraUtility,
			IRollingStockServiceUtility rsUtility, ITimetableServiceUtility ttUtility, String fullFilePath){
		return new TimetableParser(infraUtility, rsUtility, ttUtility, fullFilePath);
	}

	private TimetableParser(IInfrastructureServiceUtility infraUtility,
			IRollingStockServiceUtility rsUtility, ITimetableServiceUtility ttUtility, String fullFilePath){
		this.infraUtility = infraUtility;
		this.rsUtility = rsUtility;
		this.ttUtility = ttUtility;
		this.filePath = fullFilePath;
	}
	/**
	 * Returns true once the whole file is read, and false after printing the stack trace when the
	 * file cannot be opened or the XML cannot be read; other exceptions pass to the caller.
	 */
	public boolean parse(){

		javax.xml.stream.XMLInputFactory inputFactory = javax.xml.stream.XMLInputFactory.newInstance();
		// do not resolve external entities from the input file
		inputFactory.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		javax.xml.stream.XMLEventReader eventReader;

		try (InputStream in = new FileInputStream(this.filePath + "/timetable.railml")) {

			eventReader = inputFactory.createXMLEventReader(in);

			// Keyed by the trainPart id and the train id from the file; filled at end elements and
			// read by trainPartRef and trainRef.
			Map<String, TripSection> sectionMap = new HashMap<String, TripSection>();
			Map<String, Trip> tripMap = new HashMap<String, Trip>();

			// These values are never reset, so each end element uses whatever the latest matching
			// start element set; a train group, for example, takes the train definition of the
			// last formationTT seen.
			String trainPartId = null;
			TrainDefinition trainDef = null;
			List<EntryInfo> entries = null;
			String ocpType = null;
			String ocpRef = null;

			Time departure = null;
			Duration dwell = null;

			Trip trip = null;

			TrainGroup trainGroup = null;

			List<Trip> trips = null;

			String trainGroupName = null;
			String trainGroupDescription = null;
			
			while (eventReader.hasNext()) {

				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();

					String localPart = startElement.getName().getLocalPart();

					if (localPart.equals("trainPart")){//start new TripSection
						trainPartId = startElement.getAttributeByName(new javax.xml.namespace.QName("id")).getValue();
						entries = new ArrayList<EntryInfo>();
					}

					if (localPart.equals("formationTT")){//train definition
						trainDef = rsUtility.getRollingStockService().findTrainDefinitionByCode(
								startElement.getAttributeByName(new javax.xml.namespace.QName("formationRef")).getValue());
					}

					if (localPart.equals("ocpTT")){//get ocp ref and ocp-type
						ocpRef = startElement.getAttributeByName(new javax.xml.namespace.QName("ocpRef")).getValue();//time node must be found after this
						ocpType = startElement.getAttributeByName(new javax.xml.namespace.QName("ocpType")).getValue();//time node must be found after this
					}

					if (localPart.equals("times")){//get times
						Time arrival = Time.fromString(startElement.getAttributeByName(new javax.xml.namespace.QName("arrival")).getValue());
						departure = Time.fromString(startElement.getAttributeByName(new javax.xml.namespace.QName("departure")).getValue());
						// Dwell is what getDifference yields for departure against arrival; it is
						// later passed as both duration arguments of EntryInfo.create.
						dwell = departure.getDifference(arrival);

					}

					if (localPart.equals("train")){//new Trip
						trip = Trip.createTrip(
								startElement.getAttributeByName(new javax.xml.namespace.QName("id")).getValue(),
								startElement.getAttributeByName(new javax.xml.namespace.QName("description")).getValue());

						// The trip is stored as soon as its start element is seen, before its
						// trainPartRef children add sections.
						ttUtility.getTimetableService().storeTrip(trip);
					}

					if (localPart.equals("trainPartRef")){//add section to Trip
						// A ref with no earlier trainPart gets null from the map, and that null is
						// what is added.
						trip.addTripSection(sectionMap.get(startElement.getAttributeByName(new javax.xml.namespace.QName("ref")).getValue()));
					}

					if (localPart.equals("trainGroup")){//new TrainGroup
						trips = new ArrayList<Trip>();

						trainGroupName = startElement.getAttributeByName(new javax.xml.namespace.QName("id")).getValue();
						trainGroupDescription = startElement.getAttributeByName(new javax.xml.namespace.QName("description")).getValue();

					}

					if (localPart.equals("trainRef")){//add train to TrainGroup
						trips.add(tripMap.get(startElement.getAttributeByName(new javax.xml.namespace.QName("ref")).getValue()));
					}

				}
				if (event.isEndElement() && 
						event.asEndElement().getName().getLocalPart().equals("ocpTT")){//create a new TripElement

					// ocpRef must hold at least three parts separated by %; for A%B%C the parts A,
					// B and C become the first three arguments, followed by the type and the
					// latest times.
					String[] refSplit = ocpRef.split("%");
					entries.add(EntryInfo.create(refSplit[0], refSplit[1], refSplit[2], ocpType, departure, dwell, dwell));
				}

				if (event.isEndElement() && 
						event.asEndElement().getName().getLocalPart().equals("trainPart")){//create tripsection

					TripSection tripSection = TripSection.createTripSection(trainDef, entries, this.infraUtility);
					// When creation yields null the same inputs are tried once more, and that
					// second result is stored and mapped whatever it is.
					if (tripSection == null){//retry once
						tripSection = TripSection.createTripSection(trainDef, entries, this.infraUtility);
					}

					ttUtility.getTimetableService().storeTripSection(tripSection);
					sectionMap.put(trainPartId, tripSection);
				}

				if (event.isEndElement() && 
						event.asEndElement().getName().getLocalPart().equals("train")){//put trip into hashmap, needed for creating train group
					tripMap.put(trip.getNumber(), trip);
				}

				if (event.isEndElement() && 
						event.asEndElement().getName().getLocalPart().equals("trainGroup")){//create train group
					// Stations come from the first and last element of the first section of the
					// first trip, start times from the first and last listed trips, and the count
					// from the list size; an empty group makes get(0) throw.
					int elementSize = trips.get(0).getTripSections().get(0).getTripElements().size();

					trainGroup = TrainGroup.create(trainGroupName, trainGroupDescription,
							trips.get(0).getTripSections().get(0).getTripElements().get(0).getStation(),
							trips.get(0).getTripSections().get(0).getTripElements().get(elementSize-1).getStation(), 
							trainDef, trips.get(0).getStartTime(), trips.get(trips.size()-1).getStartTime(),trips.size());

					trainGroup.addTrips(trips);

					ttUtility.getTimetableService().storeTrainGroup(trainGroup);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
