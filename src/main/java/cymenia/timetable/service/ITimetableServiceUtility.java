/*
 * Gives callers the timetable service held by an implementation.
 */
package cymenia.timetable.service;

public interface ITimetableServiceUtility {

	ITimetableService getTimetableService();

}
