/*
 * Defines the base train message and its fixed 17-byte binary header: one type byte, then
 * big-endian transmitter train id, trip id and timestamp at offsets 1, 5 and 9. toByteBuffer
 * writes that header and create reads it back by absolute index, so both must keep the same
 * offsets. Subclasses add further fields after offset 17. The class is also set up for field-based
 * JAXB XML binding and Java serialization.
 */
package cymenia.messages;

import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "cymenia.messages")
@XmlAccessorType(XmlAccessType.FIELD)
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	protected MessageType messageType;

	protected int txTrainId;
	protected int txTripId;
	protected long txTimestamp;

	/**
	 * Reads only the header fields by absolute index, so the buffer's position is left untouched.
	 * The type byte is not decoded, and the result carries UNKNOWN.
	 */
	public static Message create(ByteBuffer byteBuffer) {
		int txTrainId = byteBuffer.getInt(1);
		int txTripId = byteBuffer.getInt(5);
		long txTimestamp = byteBuffer.getLong(9);
		
		return new Message(MessageType.UNKNOWN, txTrainId, txTripId, txTimestamp);
	}

	public Message() {}
	
	public Message(MessageType type, int txTrainId, int txTripId, long txTimestamp) {
		this.messageType = type;
		this.txTrainId = txTrainId;
		this.txTripId = txTripId;
		this.txTimestamp = txTimestamp;
	}
	
	public int getTxTrainId() {
		return txTrainId;
	}

	public int getTxTripId() {
		return txTripId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getTxTimestamp() {
		return txTimestamp;
	}

	public byte[] getMessageInBytes() {
		return null;
	}

	/**
	 * The signed byte widens to int before the lookup, so codes above 127 arrive negative. A code
	 * with no matching constant yields null.
	 */
	public static MessageType getMessageType(ByteBuffer byteBuffer) {
		byte type = byteBuffer.get(0);
		
		return MessageType.valueOf(type);
	}
	
	/**
	 * Allocates exactly 17 bytes (1 + 4 + 4 + 8). messageType must be set, or getValue throws
	 * NullPointerException.
	 */
	public ByteBuffer toByteBuffer() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Byte.BYTES + 2 * Integer.BYTES + Long.BYTES);

		byteBuffer.put((byte) messageType.getValue());

		byteBuffer.position(1);
		byteBuffer.putInt(txTrainId);

		byteBuffer.position(5);
		byteBuffer.putInt(txTripId);

		byteBuffer.position(9);
		byteBuffer.putLong(txTimestamp);

		// Flip sets the limit to 17 and the position to 0, so a reader sees the whole header.
		byteBuffer.flip();
		return byteBuffer;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getMessageType());
		sb.append(";");
		sb.append(getTxTrainId());
		sb.append(";");
		sb.append(getTxTripId());
		sb.append(";");
		sb.append(getTxTimestamp());
		sb.append(";");
		return sb.toString();
	}
}
