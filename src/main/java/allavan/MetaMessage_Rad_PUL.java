/*
 * Holds one received message as a boxed byte array, together with its type label and the sending
 * and receiving train IDs. The constructor sets all four fields, and the getters hand back the
 * same array the constructor received.
 */
package allavan;

// Rad_PUL: receive UL information from surrounding trains by rad
public class MetaMessage_Rad_PUL{
	private Byte[] message;
	private String messageType;
	private int txTrainID;
	private int rxTrainID;
	
	public MetaMessage_Rad_PUL(
			Byte[] message,
			String messageType,
			int txTrainID,
			int rxTrainID) {
		this.message = message;
		this.messageType = messageType;
		this.txTrainID = txTrainID;
		this.rxTrainID = rxTrainID;
	}
	
	public Byte[] getMessage() {
		return this.message;
	}

	public String getMessageType() {
		return this.messageType;
	}

	public int getTxTrainID() {
		return this.txTrainID;
	}

	public int getRxTrainID() {
		return this.rxTrainID;
	}
}
