/*
 * Reads rollingstock.railml from a folder with a StAX event reader and turns it into vehicle and
 * train definitions stored through the rolling-stock service. A vehicle is built at its start
 * element, collects propulsion data and tractive-effort points from nested elements, and is stored
 * and indexed by code at its end element. A formation is built at its start element, gains
 * vehicles by reference from that index, receives Davies resistance coefficients split by mass,
 * and is stored at its end element. Vehicles therefore have to appear in the file before the
 * formations that reference them.
 */
package cymenia.parser.coremodel.rollingstock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.UnitDefinitionReversePair;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Percentage;
import cymenia.units.Velocity;

public class RollingStockParser {

	private IRollingStockServiceUtility serviceUtility;

	private String filePath;
	
	/**
	 * Vehicles parsed so far, keyed by code, used to resolve vehicleRef attributes; a reference to
	 * a vehicle not yet parsed gets null from the map.
	 */
	private HashMap<String, VehicleDefinition> vehicleDefMap = new HashMap<>();
	
	public static RollingStockParser getInstance(IRollingStockServiceUtility serviceUtility, String fullFilePath) {
		return new RollingStockParser(serviceUtility, fullFilePath);
	}
	
	private RollingStockParser(IRollingStockServiceUtility serviceUtility, String fullFilePath) {
		this.serviceUtility = serviceUtility;
		this.filePath = fullFilePath;
	}
	
	/**
	 * Parse the file rollingstock.railml of the folder.
	 * @return true, if success; false, otherwise.
	 */
	public boolean parse() {
		// filePath names a folder, and the fixed file name is appended to it.
		try (InputStream in = new FileInputStream(this.filePath + "/rollingstock.railml")) {
			XMLInputFactory inputFactory = XMLInputFactory
					.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
			VehicleDefinition vehicleDef = null;
			TrainDefinition trainDef = null;
			List<TractiveEffect> tractiveEfforts = new ArrayList<>();
			// startX and startY hold the previous curve point, with -1 meaning no point yet for
			// the current vehicle.
			double startX = -1, startY = -1, x = -1, y = -1;
			
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();

				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String localPart = startElement.getName().getLocalPart();
					
					if (localPart.equals("vehicle")) {
						vehicleDef = processVehicle(startElement);
						tractiveEfforts = new ArrayList<TractiveEffect>();
						startX = -1;
						startY = -1;
					}
					
					if (localPart.equals("propulsion")) {
						vehicleDef.setMassFactor(Percentage.fromDouble(Double.parseDouble(startElement.getAttributeByName(new QName("rotationMassFactor")).getValue())));
						vehicleDef.setTractive(true);
					}
					if (localPart.equals("valueLine")) {
						x = Double.parseDouble(startElement.getAttributeByName(new QName("xValue")).getValue());
					}
					
					// Each values element closes a segment from the previous point to this one,
					// taking x from the latest valueLine. Points (0 km/h, 300000 N), (40, 300000),
					// (80, 150000) give two segments, 0 to 40 and 40 to 80; the first point only
					// becomes the start.
					if (localPart.equals("values")) {
						y = Double.parseDouble(startElement.getAttributeByName(new QName("yValue")).getValue());
						if (startX!=-1)
							tractiveEfforts.add(new TractiveEffect(Velocity.fromKilometerPerHour(startX), Velocity.fromKilometerPerHour(x), Force.fromNewton(startY), Force.fromNewton(y)));
						
						startX = x;
						startY = y;
					}
					
					if (localPart.equals("formation")) {
						trainDef = processFormation(startElement);
					}
					
					// Adds the referenced vehicle vehicleCount times, so a count of 3 puts three
					// entries of the same definition into the formation.
					if (localPart.equals("vehicleRef")) {
						int count = Integer.parseInt(startElement.getAttributeByName(new QName("vehicleCount")).getValue());
						for (int i=0;i<count;i++)
							trainDef.addUnitDefintion(vehicleDefMap.get(startElement.getAttributeByName(new QName("vehicleRef")).getValue()));
					}
					
					if (localPart.equals("trainResistance")) {
						double daviesA = Double.parseDouble(startElement.getAttributeByName(new QName("daviesFactorA")).getValue());
						double daviesB = Double.parseDouble(startElement.getAttributeByName(new QName("daviesFactorB")).getValue());
						double daviesC = Double.parseDouble(startElement.getAttributeByName(new QName("daviesFactorC")).getValue());
						for (UnitDefinitionReversePair<UnitDefinition,Boolean> pair: trainDef.getUnitDefinitions()) {
							if (pair.getDefinition() instanceof VehicleDefinition) {
								VehicleDefinition def = (VehicleDefinition)pair.getDefinition();
								// Each vehicle's share of the train mass scales the train-wide
								// Davies factors: a 40 t vehicle in a 160 t train gets 0.25, so an
								// A of 2000 becomes 500. This needs trainResistance to follow the
								// vehicleRef elements.
								double factor = (def.getTotalMass().getTon()/trainDef.getTotalMass().getTon());
								def.setResistanceCoefficient(new ResistanceCoefficient(daviesA*factor, daviesB*factor, daviesC*factor));
							}
						}	
					}
					
				}

				// Tractive efforts are attached only here, after all nested points are read; the
				// vehicle is then stored and becomes visible to later vehicleRef lookups.
				if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("vehicle") && vehicleDef!=null) {
					vehicleDef.setTractiveEfforts(tractiveEfforts);
					serviceUtility.getRollingStockService().storeDefinition(vehicleDef);
					vehicleDefMap.put(vehicleDef.getCode(), vehicleDef);
				}
				
				if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("formation") && trainDef!=null) {
					// Every stored formation gets ATP system ETCS3 whatever the file says.
					trainDef.setATPSystem(ATPSystem.ETCS3);
					serviceUtility.getRollingStockService().storeDefinition(trainDef);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only I/O and XML stream errors turn into false; a missing attribute or an unparsable
			// number leaves parse as an unchecked exception.
			return false;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads id, name, length in metres, bruttoWeight in tonnes as the empty mass and speed in
	 * km/h; the empty string and false passed to the factory are the same for every vehicle.
	 */
	private VehicleDefinition processVehicle(StartElement element) {
		VehicleDefinition vehicleDef= VehicleDefinition.createVehicleDefinition(element.getAttributeByName(new QName("id")).getValue(), element.getAttributeByName(new QName("name")).getValue(), "", false);
		
		vehicleDef.setLength(Length.fromMeter(Double.parseDouble(element.getAttributeByName(new QName("length")).getValue())));
		vehicleDef.setEmptyMass(Mass.fromTon(Double.parseDouble(element.getAttributeByName(new QName("bruttoWeight")).getValue())));
		vehicleDef.setMaxVelocity(Velocity.fromKilometerPerHour(Double.parseDouble(element.getAttributeByName(new QName("speed")).getValue())));
	
		return vehicleDef;
	}
	
	private TrainDefinition processFormation(StartElement element) {
		// Every formation gets the train class Metro.
		TrainDefinition trainDef = TrainDefinition.createTrainDefinition(element.getAttributeByName(new QName("id")).getValue(), element.getAttributeByName(new QName("name")).getValue(), TrainClass.create("Metro"));
		return trainDef;
	}
}
