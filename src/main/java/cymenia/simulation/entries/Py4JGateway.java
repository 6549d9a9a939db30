/*
 * Gives one public factory method per entry type, each passing the file paths to that entry's
 * static getInstance. This lets callers outside the package create an OperationalSimulationEntry,
 * whose getInstance is package-private.
 */
package cymenia.simulation.entries;

public class Py4JGateway {
  public SchedulingEntry createSchedulingEntry(String infraPath, String rsPath) {
    return SchedulingEntry.getInstance(infraPath, rsPath);
  }

  public TimetableSimulationEntry createTimetableSimulationEntry(
      String infraPath, String rsPath, String ttPath) {
    return TimetableSimulationEntry.getInstance(infraPath, rsPath, ttPath);
  }

  public OperationalSimulationEntry createOperationalSimulationEntry(
      String infraPath, String rsPath, String ttPath) {
    return OperationalSimulationEntry.getInstance(infraPath, rsPath, ttPath);
  }
}
