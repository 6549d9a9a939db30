/*
 * Extends the base header with a list of train records. After the 17-byte header comes a 4-byte
 * count at offset 17, then 40 bytes per train holding train id, trip id, two coordinates, velocity
 * and direction. initBuffer sizes the buffer, toByteBuffer writes the header, and
 * setTrainInformation writes the records and returns the next free offset, where setMessage may
 * append trailing bytes. buildTrainInformationList parses the same record layout back from a given
 * offset.
 */
package cymenia.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import messages.TrainMetaT;

@XmlRootElement(namespace = "cymenia.messages")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaMessage_PUL_Rad extends Message {

	private static final long serialVersionUID = 1L;

	protected ArrayList<TrainMetaT> trainInfomation;

	public MetaMessage_PUL_Rad(MessageType type, int txTrainId, int txTripId, long txTimestamp,ArrayList<TrainMetaT> trainInfomation) {
		super(type, txTrainId, txTripId, txTimestamp);

		this.trainInfomation = trainInfomation;
	}

	public MetaMessage_PUL_Rad() {
		
	}
	
	/**
	 * Sizes the buffer as 21 + 40 bytes per train; three trains give 21 + 120 = 141 bytes.
	 * trainInfomation must be non-null.
	 */
	protected ByteBuffer initBuffer() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(
				  Byte.BYTES 
				+ 2 * Integer.BYTES 
				+ Long.BYTES 
				+ Integer.BYTES
				+ (2 * Integer.BYTES + 4 * Double.BYTES) * trainInfomation.size());
		
		return byteBuffer;
	}
	
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer byteBuffer = initBuffer();
		
		byteBuffer.position(0);
		byteBuffer.put((byte) messageType.getValue());

		byteBuffer.position(1);
		byteBuffer.putInt(txTrainId);

		byteBuffer.position(5);
		byteBuffer.putInt(txTripId);

		byteBuffer.position(9);
		byteBuffer.putLong(txTimestamp);
		
		// Offset 17 is where the base header ends. The returned offset is where any trailing
		// message bytes begin.
		int currentPostion = setTrainInformation(17, byteBuffer);
		
		setMessage(byteBuffer, currentPostion);
		
		byteBuffer.flip();
		return byteBuffer;
	}
	
	private int setTrainInformation(int startPos, ByteBuffer byteBuffer) {
		int currentPos = startPos;
		
		byteBuffer.position(currentPos);
		byteBuffer.putInt(trainInfomation.size());
		currentPos += Integer.BYTES;
		
		for (TrainMetaT trainInfo : trainInfomation) {

			// Only the first put of each record sets the position; the others advance it
			// relatively. currentPos is kept in step, so it matches the buffer position after each
			// record.
			byteBuffer.position(currentPos);
			byteBuffer.putInt(trainInfo.getTrainID());
			currentPos += Integer.BYTES;

			byteBuffer.putInt(trainInfo.getTripID());
			currentPos += Integer.BYTES;

			// getCoordinates must hold at least two entries.
			byteBuffer.putDouble(trainInfo.getCoordinates()[0]);
			currentPos += Double.BYTES;

			byteBuffer.putDouble(trainInfo.getCoordinates()[1]);
			currentPos += Double.BYTES;

			byteBuffer.putDouble(trainInfo.getVelocity());
			currentPos += Double.BYTES;

			byteBuffer.putDouble(trainInfo.getDirection());
			currentPos += Double.BYTES;
		}
		
		return currentPos;
	}
	
	/**
	 * Reads with absolute gets, so the buffer's position is unchanged. The count at startPos
	 * decides how many 40-byte records are read, and a count of zero or less gives an empty list.
	 */
	protected static ArrayList<TrainMetaT> buildTrainInformationList(int startPos, ByteBuffer byteBuffer) {
		ArrayList<TrainMetaT> trainInformation = new ArrayList<TrainMetaT>();
		int currentPos = startPos;
		
		int num_trains = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
		
		for (int i=0; i < num_trains; i++) {
			int trainId = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
			int tripId = byteBuffer.getInt(currentPos); currentPos += Integer.BYTES;
			Double[] coordinates = new Double[2];
			coordinates[0] = byteBuffer.getDouble(currentPos); currentPos += Double.BYTES; 
			coordinates[1] = byteBuffer.getDouble(currentPos); currentPos += Double.BYTES; 
			double velocity = byteBuffer.getDouble(currentPos); currentPos += Double.BYTES;
			double direction = byteBuffer.getDouble(currentPos); currentPos += Double.BYTES;
			
			trainInformation.add(new TrainMetaT(trainId, tripId, coordinates, velocity, direction));
		}
		
		return trainInformation;
	}
	
	/**
	 * Writes nothing here, so the buffer from initBuffer ends right after the last train record.
	 */
	protected void setMessage(ByteBuffer byteBuffer, int startPos) { }

	public byte[] getMessageInBytes() {
		ByteBuffer byteBuffer = toByteBuffer();
		
		byte[] fullMessage = byteBuffer.array();
		// startPos equals the size of the header, count and records together, so the copy holds
		// only the bytes past the train block. With the buffer built here, that copy is empty.
		int startPos = Byte.BYTES 
			 + 2 * Integer.BYTES 
			 + Long.BYTES 
			 + Integer.BYTES
			 + (2 * Integer.BYTES + 4 * Double.BYTES) * trainInfomation.size();
		
		byte[] message = Arrays.copyOfRange(fullMessage, startPos, fullMessage.length);
				
		return message;
	}

	public ArrayList<TrainMetaT> getTrainInformation() {
		return trainInfomation;
	}
	
	/**
	 * Adds the train count and each record's six fields, semicolon-separated, after the base
	 * header text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		
		sb.append(getTrainInformation().size());
		sb.append(";");
		
		for (TrainMetaT trainInfo : getTrainInformation()) {
			sb.append(trainInfo.getTrainID());
			sb.append(";");
			sb.append(trainInfo.getTripID());
			sb.append(";");
			sb.append(trainInfo.getCoordinates()[0]);
			sb.append(";");
			sb.append(trainInfo.getCoordinates()[1]);
			sb.append(";");
			sb.append(trainInfo.getVelocity());
			sb.append(";");
			sb.append(trainInfo.getDirection());
			sb.append(";");
		}

		return sb.toString();
	}
}
