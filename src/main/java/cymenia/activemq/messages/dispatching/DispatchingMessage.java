/*
 * Serializable message that adds a train_id, an IR_id and an integer decision to the sender, topic
 * and timestamp held by TopicMessage; every field is set once in the constructor and only read
 * afterwards.
 */
package cymenia.activemq.messages.dispatching;

public class DispatchingMessage extends TopicMessage {
	private static final long serialVersionUID = 1L;
	private int train_id;
	private int IR_id;
	private int decision;
	
	public DispatchingMessage(int sender_id, MessageTopics topic, int train_id, int IR_id, long timestamp, int decision) {
		super(sender_id, topic, timestamp);
		this.train_id = train_id;
		this.IR_id = IR_id;
		this.decision = decision;
	}
	
	//Getter
	public int getTrain_id() {
		return train_id;
	}
	
	public int getIR_id() {
		return IR_id;
	}
	
	public int getDecision() {
		return decision;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("DispatchingMessage [");
		str.append(super.toString());
		str.append(", train_id=");
		str.append(train_id);
		str.append(", IR_id=");
		str.append(IR_id);
		str.append(", decision=");
		str.append(decision);
		str.append("]");
		return str.toString();
	}
}
