/*
 * Gives numeric codes to message kinds, with a reverse lookup from each constant's value, built
 * once into a map in a static block.
 */
package cymenia.messages;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
	UNKNOWN(0), 
	PUL_OCCUPANCY(1),
	PUL_POSITION(2),
	PUL_DISPATCHING(3),
	PUL_SWARM(4),
	RAD_METAMESSAGE(10), 
	RAD_FORWARD(99);

	private int value;
	private static Map<Integer, MessageType> map = new HashMap<Integer, MessageType>();

	static {
		for (MessageType messageType : MessageType.values()) {
			map.put(messageType.value, messageType);
		}
	}

	private MessageType(int value) {
		this.value = value;
	}

	/**
	 * Returns null for a code that no constant carries, such as 5. Values must stay distinct, or a
	 * later constant overwrites an earlier one in the map.
	 */
	public static MessageType valueOf(int messageType) {
		return map.get(messageType);
	}

	public int getValue() {
		return value;
	}
}
