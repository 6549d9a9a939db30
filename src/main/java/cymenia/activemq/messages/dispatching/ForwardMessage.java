/*
 * Message that carries another TopicMessage inside it, with its own sender, topic and timestamp
 * kept apart from those of the wrapped message.
 */
package cymenia.activemq.messages.dispatching;

public class ForwardMessage extends TopicMessage{
	private static final long serialVersionUID = 1L;
	private TopicMessage forwardedMessage;
	
	public ForwardMessage(int sender_id, MessageTopics topic, long timestamp, TopicMessage forwardedMessage) {
		super(sender_id, topic, timestamp);
		this.forwardedMessage = forwardedMessage;
		// Must come after the super call, because the TopicMessage constructor sets the flag to
		// false.
		isForwardMessage = true;
	}
	
	// Getter
	public TopicMessage getForwardedMessage() {
		return forwardedMessage;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("ForwardMessage [");
		str.append(super.toString());
		str.append(", forwardedMessage=");
		str.append(forwardedMessage);
		str.append("]");
		return str.toString();
	}
}
