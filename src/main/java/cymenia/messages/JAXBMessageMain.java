package cymenia.messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import messages.TrainMetaT;

/**
 * Main class for experimenting and testing JAXB binding implementation to send and receive XML messages.
 */
public class JAXBMessageMain {
	private static final String PUL_RAD_OCCUPANCY_MESSAGE_XML = "./pul_rad_occupancy-jaxb.xml";
	
	public static void main(String[] args) throws JAXBException, FileNotFoundException 
	{
		
		ArrayList<ResourceOccupancyMessage> occupancyList = new ArrayList<>();
		ArrayList<TrainMetaT> trainInformation = new ArrayList<>();
		ResourceOccupancyMessage rom = new ResourceOccupancyMessage(1, 1, 1000, 1000);
		occupancyList.add(rom);
		TrainMetaT trainInfo = new TrainMetaT(0, 0, new Double[2], 0., 0.);
		trainInformation.add(trainInfo);
		
		OccupancyMessage msg = new OccupancyMessage(1, 100, new Timestamp(System.currentTimeMillis()).getTime(), occupancyList, trainInformation);
		
		// create JAXB context and instantiate marshaller
		JAXBContext context = JAXBContext.newInstance(OccupancyMessage.class);
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(msg, System.out);
		
		//marshal our msg object to our XML File
		m.marshal(msg, new File(PUL_RAD_OCCUPANCY_MESSAGE_XML));
	
		
		//unmarshal our XML File to a new object
		System.out.println();
		System.out.println("Output from our XML File: ");
		
		Unmarshaller um = context.createUnmarshaller();
		OccupancyMessage msg_um = (OccupancyMessage) um.unmarshal(new File(PUL_RAD_OCCUPANCY_MESSAGE_XML));
		System.out.println(msg_um.toString());
	}
}
