/*
 * Demo server that listens on the RadioLib endpoint and answers every received message by wrapping
 * its bytes in a MetaMessage_Rad_PUL sent to PULSim. main() sets the endpoint, binds the
 * communicator and starts its run loop on a new thread, and onMessage is then called on that
 * thread for each decoded message. Messages of type MetaMessage_PUL_Rad additionally have their
 * train records printed.
 */
package cymenia.messages.communication;

import java.util.Calendar;

import messages.TrainMetaT;

import cymenia.messages.Message;
import cymenia.messages.MetaMessage_PUL_Rad;
import cymenia.messages.MetaMessage_Rad_PUL;

public class SocketRadioLibServerDemo implements IMessageListener {

	private MessageCommunicator messComm;
	
	
	SocketRadioLibServerDemo() {
		messComm = new MessageCommunicator("TestSocketRadioLibServer");
		messComm.addMessageListener(this);
	}
	
	@Override
	public void onMessage(Message message) {
		// Epoch milliseconds; the reply carries this time and a time 100 ms later.
		Long currentTime = Calendar.getInstance().getTime().getTime();
		//send message in 100 milliseconds
		MetaMessage_Rad_PUL rad_pul_msg = new MetaMessage_Rad_PUL(1, 1, currentTime, 0, 0, currentTime+100L, message.getMessageInBytes());
		
		if (message instanceof MetaMessage_PUL_Rad) {
			MetaMessage_PUL_Rad pul_rad_msg = (MetaMessage_PUL_Rad) message;
			
			for (TrainMetaT trainInfo : pul_rad_msg.getTrainInformation()) {
				System.out.println(trainInfo.getTrainID() + ", " + trainInfo.getTripID() + ", " + trainInfo.getCoordinates()[0] + ", " + trainInfo.getCoordinates()[1] + ", " + trainInfo.getVelocity() + ", " + trainInfo.getDirection());
			}
			
		}

		System.out.println(rad_pul_msg.toString());
		
		messComm.sendToPULSim(rad_pul_msg);
		
		Math.random();
	}
	
	/**
	 * Exactly two arguments, host then port, override the endpoint; any other count keeps loopback
	 * and the cymenia.radiolib.port default of 9000.
	 */
	public static void main(String args[])  {
		//Set up
    	String ip = "127.0.0.1";
    	String port = Integer.getInteger("cymenia.radiolib.port", 9000).toString();
    	
    	if (args.length == 2) {
    		ip = args[0];
    		port = args[1];
    	}
		
		SocketRadioLibServerDemo radioLibServer = new SocketRadioLibServerDemo();
		
		radioLibServer.messComm.setRadioLibConn(ip, Integer.parseInt(port));
		
		radioLibServer.messComm.initializeRadioLibConn();
		// The started thread is not a daemon, so the process keeps serving after main returns.
		new Thread(radioLibServer.messComm).start();
		
		System.out.println("RadioLib Server started");
    }
}
