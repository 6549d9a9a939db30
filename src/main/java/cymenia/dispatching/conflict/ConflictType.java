package cymenia.dispatching.conflict;

public enum ConflictType {
	/**
	 * No conflict
	 */
	NONE,
	/**
	 * Resource occupancy conflict 
	 */
	OCCUPANCY,
	/**
	 * Deadlock conflict
	 */
	DEADLOCK,
	/**
	 * even: if a train cannot move forward due to other trains, this is not an occupancy
	 * conflict since it can use alternative path
	 */ 
	DISPATCHING,		//a train cannot move forward due to other trains
	
}
