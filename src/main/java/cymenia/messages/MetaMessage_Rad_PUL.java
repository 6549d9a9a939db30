/*
 * Carries a relayed message: the base header for the transmitter, a second header for the receiver
 * at offsets 17, 21 and 25, and an opaque payload from offset 33 on. createFromSocket parses that
 * layout and toByteBuffer writes it back, always with the RAD_METAMESSAGE type. getMessageInBytes
 * returns the payload array reference held by the object.
 */
package cymenia.messages;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MetaMessage_Rad_PUL extends Message {
	private static final long serialVersionUID = 1L;

	private int rxTrainId;
	private int rxTripId;
	private long rxTimestamp;

	private byte[] messageBytes;

	/**
	 * Ignores the type byte at offset 0 and reads every field by absolute index.
	 */
	public static MetaMessage_Rad_PUL createFromSocket(ByteBuffer byteBuffer) {
		int txTrainId = byteBuffer.getInt(1);
		int txTripId = byteBuffer.getInt(5);
		long txTimestamp = byteBuffer.getLong(9);

		int rxTrainId = byteBuffer.getInt(17);
		int rxTripId = byteBuffer.getInt(21);
		long rxTimestamp = byteBuffer.getLong(25);

		// Copies from the backing array, so indexes count from its start; array() throws for a
		// buffer without an accessible array. With a limit of 45, the payload is 12 bytes.
		byte[] message = Arrays.copyOfRange(byteBuffer.array(), 33, byteBuffer.limit());

		return new MetaMessage_Rad_PUL(txTrainId, txTripId, txTimestamp, rxTrainId, rxTripId, rxTimestamp, message);
	}

	public MetaMessage_Rad_PUL(int txTrainId, int txTripId, long txTimestamp, int rxTrainId, int rxTripId,
			long rxTimestamp, byte[] messageBytes) {
		super(MessageType.RAD_METAMESSAGE, txTrainId, txTripId, txTimestamp);

		this.rxTrainId = rxTrainId;
		this.rxTripId = rxTripId;
		this.rxTimestamp = rxTimestamp;

		this.messageBytes = messageBytes;
	}

	@Override
	public ByteBuffer toByteBuffer() {
		// Size is the 33-byte header plus the payload; a null messageBytes throws here.
		ByteBuffer byteBuffer = ByteBuffer
				.allocate(Byte.BYTES + 2 * (2 * Integer.BYTES + Long.BYTES) + messageBytes.length);
		byteBuffer.put((byte) messageType.getValue());

		byteBuffer.position(1);
		byteBuffer.putInt(txTrainId);

		byteBuffer.position(5);
		byteBuffer.putInt(txTripId);

		byteBuffer.position(9);
		byteBuffer.putLong(txTimestamp);

//RX
		byteBuffer.position(17);
		byteBuffer.putInt(rxTrainId);

		byteBuffer.position(21);
		byteBuffer.putInt(rxTripId);

		byteBuffer.position(25);
		byteBuffer.putLong(rxTimestamp);

		// Offset 33 is 1 + 2 * (4 + 4 + 8), the end of both headers.
		byteBuffer.position(Byte.BYTES + 2 * (2 * Integer.BYTES + Long.BYTES));
		byteBuffer.put(messageBytes);

		byteBuffer.flip();

		return byteBuffer;
	}

	@Override
	public byte[] getMessageInBytes() {
		return this.messageBytes;
	}

	@Override
	public String toString() {
		return new StringBuilder("MetaMessage_Rad_PUL [messageType=").append(messageType)
				.append(", txTrainId=").append(txTrainId)
				.append(", txTripId=").append(txTripId)
				.append(", txTimestamp=").append(txTimestamp)
				.append(", rxTrainId=").append(rxTrainId)
				.append(", rxTripId=").append(rxTripId)
				.append(", rxTimestamp=").append(rxTimestamp)
				.append("]")
				.toString();
	}
}
