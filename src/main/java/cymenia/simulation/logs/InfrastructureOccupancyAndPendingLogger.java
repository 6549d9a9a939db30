/*
 * Records, for each infrastructure element, the time intervals in which a train occupied it or was
 * pending for it, and turns those records into totals. Both public logging methods go through one
 * private method that also widens a shared window from the earliest start to the latest end.
 * Non-track elements are summed into a single duration. Tracks give a map from position along the
 * track to accumulated seconds, built by inserting breakpoints at each record's edge bounds.
 */
package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.TrainOccupancyAndPending;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class InfrastructureOccupancyAndPendingLogger {

    /**
     * Each conflict adds the first requested resource of its request event to the pending map,
     * tagged with the granted train and the given interval.
     */
    public void logPendingNodesForGrantedRequest(AbstractTrainSimulator simTrain, List<Conflict> conflictList, Time startTime, Time endTime) {
        for (Conflict conflict : conflictList) {
            this.log(simTrain, conflict.getRequestEvent().getRequestedResources().get(0), startTime, endTime, this.pendingMap);
        }
    }
    
    public void logOccupancy(AbstractTrainSimulator simTrain, IInfrastructureResource resource, Time startTime, Time endTime) {
        this.log(simTrain, resource, startTime, endTime, this.occupancyMap);
    }

    /**
     * Returns the span from the earliest start to the latest end across all log calls, or null
     * before anything has been logged.
     */
    public Duration getTotalDuration() {
        if (this.endTime!=null && this.startTime!= null) return this.endTime.getDifference(this.startTime);
        else return null;
    }

    /**
     * Adds one record for each link edge on the resource's path, so a path that crosses the same
     * element twice yields two records.
     */
    private void log(AbstractTrainSimulator simTrain, IInfrastructureResource blockResource, Time startTime, Time endTime, Map<InfrastructureElement, List<TrainOccupancyAndPending>> map) {
        if (this.startTime == null) this.startTime = startTime;
        else if (startTime.compareTo(this.startTime)<0) this.startTime = startTime;
        if (this.endTime == null) this.endTime = endTime;
        else if (endTime.compareTo(this.endTime)>0) this.endTime = endTime;

        for(LinkEdge edge: blockResource.getPath().getEdges()) {
            InfrastructureElement element = edge.getLink().getInfrastructureElement();

            List<TrainOccupancyAndPending> opList = map.get(element);
            if (opList == null) {
                opList = new ArrayList<>();
                map.put(element, opList);
            }
            TrainOccupancyAndPending op = null;
            // type 1: track; the edge is stored in the direction starting at port 1
            if (element.getType().equals(1)) {
                LinkEdge actualEdge = edge;
                // Edges that start at port 1 are kept as they are; any other edge is replaced by
                // its reverse, so all records on a track share one orientation.
                if (edge.getLink().getStartPort().getNumber() == 1) {
                    actualEdge = edge;
                } else {
                    actualEdge = edge.getReverse();
                }
                op = new TrainOccupancyAndPending(simTrain, startTime, endTime, actualEdge);
            } else {
                // Records for non-track elements carry no edge; only their duration is used, by
                // getJunctionDuration.
                op = new TrainOccupancyAndPending(simTrain, startTime, endTime);
            }
            opList.add(op);
        }
    }

    public TreeMap<Double, Duration> getOccupancyMap(Track track) {
        return getTrackDurationMap(track, this.occupancyMap.get(track));
    }

    public TreeMap<Double, Duration> getPendingMap(Track track) {
        return getTrackDurationMap(track, this.pendingMap.get(track));
    }

    public Duration getJunctionOccupancyDuration(InfrastructureElement junction) {
        return this.getJunctionDuration(junction, this.occupancyMap);
    }

    public Duration getJunctionPendingDuration(InfrastructureElement junction) {
        return this.getJunctionDuration(junction, this.pendingMap);
    }

    /**
     * Sums the durations of all records for the element, e.g. records of 30 s and 45 s give 75 s.
     * Returns null rather than zero when the element was never logged.
     */
    private Duration getJunctionDuration(InfrastructureElement key, Map<InfrastructureElement, List<TrainOccupancyAndPending>> map) {
        List<TrainOccupancyAndPending> list = map.get(key);
        if (list == null) {
            return null;
        } else {
            double totalSeconds = 0.0d;
            for (TrainOccupancyAndPending op : list) {
                totalSeconds += op.getDuration().getTotalSeconds();
            }
            return Duration.fromTotalSecond(totalSeconds);
        }
    }

    /**
     * Keys are positions in meters, from 0 to the length of the track's link between ports 1 and
     * 2. Each value holds the seconds accumulated on the segment that ends at that key. The result
     * is null when the track has no records.
     */
    private TreeMap<Double, Duration> getTrackDurationMap(Track key, List<TrainOccupancyAndPending> list) {
        if (list == null) {
            return null;
        }
        Link link = key.findLink(1, 2);
        TreeMap<Double, Duration> durationMap = new TreeMap<>();
        double max = link.getTotalLength().getMeter();
        durationMap.put(0d, Duration.fromTotalSecond(0d));
        durationMap.put(max, Duration.fromTotalSecond(0d));
        for (TrainOccupancyAndPending op : list) {
            double startEntry = -1;
            double endEntry = max+1;
            // Finds the first existing breakpoints at or beyond the record's start position and at
            // or beyond its end position.
            for (Map.Entry<Double, Duration> entry: durationMap.entrySet()) {
                if (startEntry < 0 && entry.getKey() >= op.getEdge().getStartLength().getMeter()) {
                    startEntry = entry.getKey();
                }
                if (endEntry > max && entry.getKey() >= op.getEdge().getEndLength().getMeter()) {
                    endEntry = entry.getKey();
                }
            }

            // A position that is not yet a breakpoint is inserted with the value of the next
            // breakpoint, because the segment it splits already carried that value.
            boolean splitBefore = (startEntry != op.getEdge().getStartLength().getMeter());
            boolean splitAfter = (endEntry != op.getEdge().getEndLength().getMeter());
            if (splitBefore) {
                durationMap.put(op.getEdge().getStartLength().getMeter(), Duration.fromTotalSecond(durationMap.get(startEntry).getTotalSeconds()));
            }
            if (splitAfter) {
                durationMap.put(op.getEdge().getEndLength().getMeter(), Duration.fromTotalSecond(durationMap.get(endEntry).getTotalSeconds()));
            }

            // Skips entries up to and including the start breakpoint, then adds the record's
            // seconds to each breakpoint through the end position, covering every segment inside
            // the record's span. Example: on a 100 m track, a 20 s record from 30 m to 60 m gives
            // keys 0, 30, 60, 100 with values 0, 0, 20, 0.
            boolean isStartFound = false;
            for (Map.Entry<Double, Duration> entry: durationMap.entrySet()) {
                if (!isStartFound) {
                    if (entry.getKey() >= op.getEdge().getStartLength().getMeter()) {
                        isStartFound = true;
                    }
                } else {
                    double durationInSeconds = entry.getValue().getTotalSeconds() + op.getDuration().getTotalSeconds();
                    entry.setValue(Duration.fromTotalSecond(durationInSeconds));
                    if (entry.getKey() == op.getEdge().getEndLength().getMeter()) {
                        break;
                    }
                }
            }
        }

        return durationMap;
    }



    /**
     * Both maps hold records per element in logging order; occupancy and pending are kept apart
     * but widen the same start and end window.
     */
    private Map<InfrastructureElement, List<TrainOccupancyAndPending>> occupancyMap = new HashMap<>();
    private Map<InfrastructureElement, List<TrainOccupancyAndPending>> pendingMap = new HashMap<>();
    private Time startTime;
    private Time endTime;

}
