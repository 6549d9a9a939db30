package cymenia.activemq.messages.dispatching;

public enum MessageTopics {
	// Topics for SiRO and IKR
	SIRO_OCCUPANCY,
	SIRO_DISPATCHING,
	SIRO_SWARM,
	
	IKR_OCCUPANCY,
	IKR_DISPATCHING
}
