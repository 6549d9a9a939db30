/*
 * Keeps the running state of one train: its current dynamics, the stretch of path covered by its
 * body, the course inside the current movement authority, the points of every course since the
 * first, and a time-ordered history of body coordinates. The first updateTrainDynamicsByTime
 * places the train at rest on its start head position; each updateCourse then replaces courseInMA,
 * from which later times are read. updateLocation stores the body path and its coordinates
 * whenever a status is reported.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.IEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * This class contains the location of a train for the microscopic simulation.
 */
public class TrainLocator {   
    
    TrainLocator(TripSection tripSection, SimpleTrain train){
        this.train = train;
        this.tripSection = tripSection;
        // Built once; setDisturbances and calculateCourseFromHead both work through this
        // calculator.
        calculator = Utilities.getCalculator(train.getDefinition(), tripSection, Utilities.OPT_CALCULATOR);
    }
    
    public SimpleTrain getTrain(){
        return train;
    }

    public LinkPath geteTrainLocation() {
        return location;
    }
    
    public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> map){
        calculator.setDisturbaces(map);     
    }
    
    TrainDynamics getDynamics(){
        return dynamics;
    }
    
    void updateLocation(TrainDynamics trainDynamics, LinkPath path){
        this.dynamics = trainDynamics;
        // The body path runs back from the head for one train length.
        this.location = path.getBackwardPartialPath(trainDynamics.getHeadPosition(), 
            train.getDefinition().getLength());    
        List<Coordinate> coordinates = getCoordinates();
        // Keyed by status time; a second update at the same time overwrites the first.
        coordinateMap.put(trainDynamics.getTime(), coordinates);
    }
    
    void updateTrainDynamicsByTime(Time time){
        // The status never moves backwards: an earlier or equal time leaves it unchanged. If
        // initialize finds no start head position, dynamics stays null.
        if (dynamics == null) {
            initialize(time); // initial the train status using the simulation start time for the first request
        } else if (dynamics.getTime().compareTo(time) < 0) {
            dynamics = courseInMA.getDynamics(time);  
        }
     }
    
    final Course getCourseInMA(){
        return courseInMA;
    }
    
    List<DiscretePoint> getWholeCoursePoints(){
        return wholeCoursePoints;
    }

    void updateCourse(Course newCourseFromCurrentHead, Length initialHeadDistance, 
        Length totalRoutesLength, LinkPath MAPath, boolean isMovingBlock) {
        // The first course fixes the head distance used as the length origin for all later
        // appends.
        if (wholeCoursePoints == null) {
            this.initailHeadDistance = initialHeadDistance;
            wholeCoursePoints = new ArrayList<>();
            wholeCoursePoints.addAll(newCourseFromCurrentHead.getPoints());
            courseInMA = newCourseFromCurrentHead;
        }
        else {
            // Later courses are appended with a time offset from the trip start and a length
            // offset of granted length minus the initial head distance.
            wholeCoursePoints = Course.appendPointList(wholeCoursePoints, newCourseFromCurrentHead,
                getDynamics().getTime().getDifference(tripSection.getStartTime()),
                Length.fromMeter(totalRoutesLength.getMeter() - initailHeadDistance.getMeter()));
            if (isMovingBlock) {
                // Moving block: the valid course path ends at the MA end and is one train length
                // shorter than the MA path.
                LinkPath validCoursePathInMA = MAPath.getBackwardPartialPath(
                    MAPath.getEndPosition(),
                    MAPath.getLength().substract(tripSection.getTrainDefinition().getLength()));
                TrainDynamics startStatus = courseInMA.getDynamicsByPosition(validCoursePathInMA.getStartPosition(), true);
                // The status is rebuilt so its head sits exactly on the path start, keeping the
                // looked-up time and velocity.
                startStatus = new TrainDynamics(startStatus.getTime(), validCoursePathInMA.getStartPosition(), startStatus.getVelocity());
                List<DiscretePoint> MAPoints = Course.backwardsFindPoints(wholeCoursePoints, validCoursePathInMA.getLength(), startStatus.getVelocity());
                courseInMA = Course.getInstance(MAPoints, validCoursePathInMA, startStatus);
            } else {
                courseInMA = newCourseFromCurrentHead;
            }
        }
    }

    /**
     * Set the initial train status by simulation start time at the start head
     * position
     */
    boolean initialize(Time time) {
        // The start path is that of the first trip element; the train starts at rest.
        LinkPath startPath = tripSection.getTripElements().get(0).getPath();
        RelativePosition startHeadPosition = tripSection.getStartHeadPosition();
        if (startHeadPosition == null)
                return false;
        this.dynamics = new TrainDynamics(
                time, startHeadPosition, Velocity.fromKilometerPerHour(0.0));
        initialStatus = this.dynamics; 
        this.location = startPath.getBackwardPartialPath(startHeadPosition, 
            train.getDefinition().getLength());
        return true;
    }
    
    public TrainDynamics getInitialStatus(){
        return initialStatus;
    }
    
    public Course calculateCourseFromHead(TrainDynamics initial, MovementAuthority ma, int nextOPIndex, Duration departureDelay){
        // The course covers the MA from the given head position onward.
        return calculator.buildCourse(initial, ma.getPartialPath(initial.getHeadPosition()), nextOPIndex, departureDelay);
    }
    
    public List<Coordinate> getLastCoordinates(Time time){
        List<Coordinate> coordinates = null;
        // The map is in ascending time, so this keeps the last entry at or before the time; null
        // when every entry is later.
        for(Map.Entry<Time, List<Coordinate>> entry : coordinateMap.entrySet() ){
            if( entry.getKey().compareTo(time) > 0) 
                break;
            else 
                coordinates = entry.getValue();         
        }
        return coordinates;
    }
    
    private List<Coordinate> getCoordinates() {
        List<Coordinate> coordinates = new ArrayList<>();
        // Edge coordinates are concatenated in edge order.
        for (IEdge edge : location.getEdges()) {
            List<Coordinate> edgeCoordinates = edge.getCoordinates();
            coordinates.addAll(edgeCoordinates);
        }
        return coordinates;
    }

    private SimpleTrain train;
    private TripSection tripSection;
    private TrainDynamics dynamics;
    private LinkPath location;
    private TrainDynamics initialStatus;
    // Course calculated from the train head within the current MA.
    private Course courseInMA;
    
    /**
     * Set on the first updateCourse and never changed after.
     */
    private Length initailHeadDistance = null;
    private List<DiscretePoint> wholeCoursePoints = null;
    private ConcurrentSkipListMap<Time, List<Coordinate>> coordinateMap = new ConcurrentSkipListMap<>();
    
    private IRunningDynamicCalculator calculator;
    
    
}
