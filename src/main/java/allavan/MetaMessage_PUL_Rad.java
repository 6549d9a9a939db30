package allavan;

import java.util.ArrayList;
import messages.TrainMetaT;

// PUL: multicast UL_best to surrounding trains with rad
public class MetaMessage_PUL_Rad{
	private Byte[] message;
	private String messageType;
	// There is NO rxTrainID, since this is a multicast message
	private int txTrainID;
	private ArrayList<TrainMetaT> trainInformation;
	
	public MetaMessage_PUL_Rad(
			Byte[] message,
			String messageType,
			int txTrainID,
			ArrayList<TrainMetaT> trainInformation) {
		this.message = message;
		this.messageType = messageType;
		this.txTrainID = txTrainID;
		this.trainInformation = trainInformation;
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

	public ArrayList<TrainMetaT> getTrainInformation() {
		return this.trainInformation;
	}
}
