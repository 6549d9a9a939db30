/*
 * Serializable message that reports a start_blocking_time and a release time for a train_id and an
 * IR_id, next to the base sender, topic and timestamp; values are set once in the constructor and
 * exposed through getters.
 */
package cymenia.activemq.messages.dispatching;

public class OccupancyMessage extends TopicMessage {
	private static final long serialVersionUID = 1L;
	private int train_id;
	private int IR_id;	
	private long start_blocking_time;
	private long relesse_time;
	
	public OccupancyMessage(int sender_id, MessageTopics topic, int train_id, int IR_id, 
							long timestamp, long start_blocking_time, long relaese_time) {
		super(sender_id, topic, timestamp);
		this.train_id = train_id;
		this.IR_id = IR_id;
		this.start_blocking_time = start_blocking_time;
		this.relesse_time = relaese_time;
	}

	// Getter
	public int getTrain_id() {
		return train_id;
	}

	public int getIR_id() {
		return IR_id;
	}

	public long getStart_blocking_time() {
		return start_blocking_time;
	}

	public long getRelease_time() {
		return relesse_time;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("OccupancyMessage [");
		str.append(super.toString());
		str.append(", train_id=");
		str.append(train_id);
		str.append(", IR_id=");
		str.append(IR_id);
		str.append(", start_blocking_time=");
		str.append(start_blocking_time);
		str.append(", relaese_time=");
		str.append(relesse_time);
		str.append("]");
		return str.toString();
	}
}
