package cymenia.messages;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import messages.TrainMetaT;

/**
 * Represents the message that is sent from the PUL to Rad for occupancy information.
 * The occupancy hold information about the trains that are involved in the Traffic Control System, and their IR that they block.
 * For each IR there is also pair info (start and release)
 */
@XmlRootElement(namespace = "cymenia.messages")
@XmlAccessorType(XmlAccessType.FIELD)
public class OccupancyMessage extends MetaMessage_PUL_Rad{

	private static final long serialVersionUID = 1L;

    private ArrayList<ResourceOccupancyMessage> occupancyList; // ResourcesOccupied

    public static OccupancyMessage createFromSocket(ByteBuffer byteBuffer) {
		int txTrainId = byteBuffer.getInt(1);
		int txTripId = byteBuffer.getInt(5);
		long timestamp = byteBuffer.getLong(9);
		int currentPos = 17;
		
		ArrayList<TrainMetaT> trainInformation;
		trainInformation = MetaMessage_PUL_Rad.buildTrainInformationList(currentPos, byteBuffer);

		int numOccupancy;
		currentPos = Byte.BYTES + 2 * Integer.BYTES + Long.BYTES + Integer.BYTES
				+ (2 * Integer.BYTES + 4 * Double.BYTES) * trainInformation.size();
		numOccupancy = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
		
		ArrayList<ResourceOccupancyMessage> occupancyList = new ArrayList<ResourceOccupancyMessage>();
		for (int i=0; i < numOccupancy; i++) {
			int train_id = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
			int iR_id = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
			long start_blocking_time = byteBuffer.getLong(currentPos); currentPos += Long.BYTES;
			long release_time = byteBuffer.getLong(currentPos); currentPos += Long.BYTES;
			
			occupancyList.add(new ResourceOccupancyMessage(train_id, iR_id, start_blocking_time, release_time));
		}
		
		return new OccupancyMessage(txTrainId, txTripId, timestamp, occupancyList, trainInformation);
	}
    
    /**
     * 
     * @param txTrainId ID of the train that sent the message
     * @param txTripId ID of the trip that sent the message
     * @param timestamp
     * @param occupancyList ArrayList with the IRs blocked by the trains and their blocking and release times
     */
    public OccupancyMessage(int txTrainId, int txTripId, long timestamp, ArrayList<ResourceOccupancyMessage> occupancyList, ArrayList<TrainMetaT> trainInformation) {
		super(MessageType.PUL_OCCUPANCY, txTrainId, txTripId, timestamp, trainInformation);
		
		this.occupancyList = occupancyList;
	}

    /**
    *
    * For JAXB Use
    */
   public OccupancyMessage() {
	   super(MessageType.PUL_OCCUPANCY, -1, -1, new Timestamp(System.currentTimeMillis()).getTime(), new ArrayList<TrainMetaT>());
           this.occupancyList = new ArrayList<ResourceOccupancyMessage>();
   }
	
	public ArrayList<ResourceOccupancyMessage> getOccupancyList() {
		return occupancyList;
	}
	
	@Override
	protected ByteBuffer initBuffer() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(
				  Byte.BYTES 
				+ 2 * Integer.BYTES 
				+ Long.BYTES 
				+ Integer.BYTES
				+ (2 * Integer.BYTES + 4 * Double.BYTES) * trainInfomation.size()
				+ Integer.BYTES  //numOccupancy
				+ (2*Integer.BYTES + 2*Long.BYTES)*occupancyList.size());
		
		return byteBuffer;
	}
	
	@Override
	protected void setMessage(ByteBuffer byteBuffer, int startPos) {
		int currentPos = startPos;
		
		byteBuffer.position(currentPos);
		byteBuffer.putInt(occupancyList.size());
		currentPos += Integer.BYTES;
		
		for (ResourceOccupancyMessage occupancy : occupancyList) {
			byteBuffer.position(currentPos);
			byteBuffer.putInt(occupancy.getTrain_id());
			currentPos += Integer.BYTES;
			
			byteBuffer.position(currentPos);
			byteBuffer.putInt(occupancy.getIR_id());
			currentPos += Integer.BYTES;
			
			byteBuffer.position(currentPos);
			byteBuffer.putLong(occupancy.getStart_blocking_time());
			currentPos += Long.BYTES;
			
			byteBuffer.position(currentPos);
			byteBuffer.putLong(occupancy.getRelesse_time());
			currentPos += Long.BYTES;
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		
		sb.append(occupancyList.size());
		sb.append(";");

		for (ResourceOccupancyMessage occupancy : occupancyList) {
			sb.append(occupancy.getTrain_id());
			sb.append(";");
			sb.append(occupancy.getIR_id());
			sb.append(";");
			sb.append(occupancy.getStart_blocking_time());
			sb.append(";");
			sb.append(occupancy.getRelesse_time());
			sb.append(";");
		}

		return sb.toString();
	}
}
