package cymenia.messages.communication;

import cymenia.messages.Message;

public interface IMessageListener {

	// Will be called when a message is received from another system.
	public void onMessage(Message message);
}
