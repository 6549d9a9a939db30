/*
 * Holds the sender id, topic and timestamp shared by the message subclasses, and implements
 * Serializable so they can be sent as objects; subclasses wrap this toString in their own name and
 * append their own fields.
 */
package cymenia.activemq.messages.dispatching;

import java.io.Serializable;

/*
 * Base message that is published on the ActiveMQ server under one of the MessageTopics.
 */
public class TopicMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	private int sender_id;
	private MessageTopics topic;
	private long timestamp;
	/**
	 * False unless a subclass changes it; ForwardMessage sets it to true after construction.
	 */
	protected boolean isForwardMessage;
	
	public TopicMessage(int sender_id, MessageTopics topic, long timestamp) {
		this.sender_id = sender_id;
		this.topic = topic;
		this.timestamp = timestamp;
		isForwardMessage = false;
	}
	
	// Getter
	public int getSenderId() {
		return sender_id;
	}
	
	public MessageTopics getTopic() {
		return topic;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("sender_id=");
		str.append(sender_id);
		str.append(", topic=");
		str.append(topic);
		str.append(", timestamp=");
		str.append(timestamp);
		return str.toString();
	}
	
	
}
