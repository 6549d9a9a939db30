package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Klasse für Kurse.
 */
public class Course {

    private List<DiscretePoint> pointList;
    private LinkPath validPath;
    private TrainDynamics initialStatus;

    public static Course getInstance(List<DiscretePoint> pointList, LinkPath validPath, TrainDynamics initialStatus) {
        return new Course(pointList, validPath, initialStatus);
    }

    /**
     * Konstruktor der Course Klasse.
     * @param pointList Liste der Streckenpunkte.
     * @param validPath Pfad des Zuges.
     * @param initialStatus Zustand bei Fahrtantritt.
     */
    Course(List<DiscretePoint> pointList, LinkPath validPath, TrainDynamics initialStatus) {
        this.pointList = pointList;
        this.validPath = validPath;
        this.initialStatus = initialStatus;
    }


    /**Gibt die Zugdynamik basierend auf einem bestimmten Infrastrukturobjekt zurück.
     @param object Das Infrastrukturobjekt.
     @param withDwell Gibt an, ob die Haltezeit am Objekt berücksichtigt werden soll.
     @return Die Zugdynamik am entsprechenden Infrastrukturobjekt oder null, wenn das Objekt nicht gefunden wird.
     */
    public TrainDynamics getDynamicsByFirstObject(InfrastructureObject object, boolean withDwell) {
        Length distance = validPath.findFirstDistance(object);
        if (distance != null) {
            return getDynamics(distance, withDwell);
        }
        return null;
    }

    /**Gibt die Zugdynamik basierend auf einer bestimmten Position auf dem Pfad zurück.
     @param position Die relative Position auf dem Pfad.
     @param withDwell Gibt an, ob die Haltezeit an der Position berücksichtigt werden soll.
     @return Die Zugdynamik an der entsprechenden Position oder null, wenn die Position nicht gefunden wird.
     */
    public TrainDynamics getDynamicsByPosition(RelativePosition position, boolean withDwell) {
        Length distance = validPath.findFirstDistance(position, Length.fromMeter(0));
        if (distance != null) {
            return getDynamics(distance, withDwell);
        }
        return null;
    }

    /**Gibt die Zugdynamik an einer bestimmten Distanzentfernung zurück.
     @param validDistance Die gültige Distanzentfernung.
     @param withDwell Gibt an, ob die Haltezeit an der Entfernung berücksichtigt werden soll.
     @return Die Zugdynamik an der entsprechenden Entfernung oder null, wenn die Distanz nicht gefunden wird.
     */
    public TrainDynamics getDynamics(Length validDistance, boolean withDwell) {
        double totalMeter = 0.0;
        double totalMS = 0.0;
        Velocity velocity = pointList.get(0).getVelocity();

        TrainDynamics dynamics = null;
        for (DiscretePoint point : pointList) {
            if (withDwell && dynamics != null) {
                if (point.getDistance().getMeter() > 0)
                    //The point is further than the requested distance, the dwell time ends.
                    return dynamics;
                    //The point is on the same position -> dwell.
                    //No change in the dynamics
                else {
                    dynamics = new TrainDynamics(dynamics.getTime().add(point.getDuration()), dynamics.getHeadPosition(), dynamics.getVelocity());
                }
            } else {
                totalMeter += point.getDistance().getMeter();
                if (Math.abs(totalMeter - validDistance.getMeter()) < Math.abs(1e-06)) {
                    totalMeter = validDistance.getMeter();
                }
                if (totalMeter >= validDistance.getMeter()) {
                    double factor = 1.0;
                    if (point.getDistance().getMeter() != 0.0) {
                        factor = (validDistance.getMeter() - (totalMeter - point.getDistance().getMeter())) / point.getDistance().getMeter();
                    }
                    totalMS += point.getDuration().getTotalMilliSecond() * factor;
                    double mPs = velocity.getMeterPerSecond() + (point.getVelocity().getMeterPerSecond() - velocity.getMeterPerSecond()) * factor;
                    // Simulation Roundingfehler
                    if (Math.abs(mPs) < 1e-06) {
                        mPs = 0;
                    }
                    velocity = Velocity.fromMeterPerSecond(mPs);

                    RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), validDistance).getEndPosition();
                    Velocity vMax = pos.getMaxVelocity();
                    if (vMax == null) vMax = velocity;

                    if (velocity.getMeterPerSecond() > vMax.getMeterPerSecond()) {
                        // train was overspeeding at a previous position
                        velocity = Velocity.copy(vMax);
                    }

                    dynamics = new TrainDynamics(
                            initialStatus.getTime().add(Duration.fromTotalMilliSecond(totalMS)),
                            pos,
                            velocity
                    );

                    if (!withDwell) return dynamics;
                } else {
                    totalMS += point.getDuration().getTotalMilliSecond();
                    velocity = point.getVelocity();
                }
            }
        }
        if (dynamics != null) {
            return dynamics;
        } else {
            return null; // Die abgefragte Entfernung lag nicht vor der Entfernung des gesamten Kurses
        }
    }

    /** Gibt die Zugdynamik an einer bestimmten Zeitangabe in der Zukunft zurück.
     @param time Der berechnete Zeitpunkt in der Zukunft.
     @return Die Zugdynamik am entsprechenden Zeitpunkt.
     */
    public TrainDynamics getDynamics(Time time) {
        double totalMeter = 0;
        double totalMS = 0;

        Duration expectedDuration = time.getDifference(initialStatus.getTime());
        Velocity velocity = pointList.get(0).getVelocity();
        for (DiscretePoint point : pointList) {

            totalMS += point.getDuration().getTotalMilliSecond();
            if (Math.abs(totalMS - expectedDuration.getTotalMilliSecond()) < Math.abs(1e-06)) totalMS = expectedDuration.getTotalMilliSecond();
            if (totalMS >= expectedDuration.getTotalMilliSecond()) {
                double factor = 1.0;
                if (point.getDuration().getTotalMilliSecond() != 0.0) {
                    factor = (expectedDuration.getTotalMilliSecond() - (totalMS - point.getDuration().getTotalMilliSecond()))
                            / point.getDuration().getTotalMilliSecond();
                }
                totalMeter += point.getDistance().getMeter() * factor;
                double mPs = velocity.getMeterPerSecond() + (point.getVelocity().getMeterPerSecond() - velocity.getMeterPerSecond()) * factor;
                // Simulation Roundingfehler
                if (Math.abs(mPs) < 1e-06) {
                    mPs = 0;
                }
                velocity = Velocity.fromMeterPerSecond(mPs);
                RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), Length.fromMeter(totalMeter)).getEndPosition();
                Velocity vMax = pos.getMaxVelocity();
                if (vMax == null) vMax = velocity;
                if (velocity.getMeterPerSecond() > vMax.getMeterPerSecond()) {
                    // train was overspeeding at a previous position
                    velocity = Velocity.copy(vMax);
                }
                return new TrainDynamics(time, pos, velocity);
            } else {
                totalMeter += point.getDistance().getMeter();
                velocity = point.getVelocity();
            }
        }
        return new TrainDynamics(time, validPath.getEndPosition(), Velocity.fromKilometerPerHour(0));
    }

    /**Gibt eine neue Liste von diskreten Punkten zurück, indem der aktuelle Kurs an einem bestimmten Zeitpunkt
     * aktualisiert wird.
     @param oldList Die ursprüngliche Liste der diskreten Punkte.
     @param courseForAppend Der neue Kurs, der angehängt werden soll.
     @param durationUntilUpdate Die Dauer vom Anfang des Kurses bis zur Aktualisierung.
     @param completeCourseLength Die Gesamtlänge des vollständigen Kurses.
     @return Die aktualisierte Liste der diskreten Punkte.
     */
    public static List<DiscretePoint> appendPointList(List<DiscretePoint> oldList, Course courseForAppend, Duration durationUntilUpdate, Length completeCourseLength) {
        List<DiscretePoint> pointList = new ArrayList<>();
        pointList.addAll(oldList);

        double discardMeter = DiscretePoint.getTotalLength(pointList).getMeter() - (completeCourseLength.getMeter() - courseForAppend.getLength().getMeter());
        double totalMeter = 0;
        for (int i = pointList.size() - 1; i >= 0; i--) {
            double distanceDifference = totalMeter + pointList.get(i).getDistance().getMeter() - discardMeter;
            if (Math.abs(distanceDifference) < 1e-06) distanceDifference = 0;
            if (distanceDifference >= 0) {
                DiscretePoint pointForInterpolation = null;
                if (distanceDifference > 1e-06 && pointList.get(i).getDistance().getMeter() > 0) {
                    // interpolate
                    double factor = distanceDifference / pointList.get(i).getDistance().getMeter();
                    double mPs = pointList.get(i).getVelocity().getMeterPerSecond();
                    if (i > 0) {
                        mPs = pointList.get(i - 1).getVelocity().getMeterPerSecond() +
                                (pointList.get(i).getVelocity().getMeterPerSecond() - pointList.get(i - 1).getVelocity().getMeterPerSecond()) *
                                        factor;
                        // Simulation Roundingfehler
                        if (Math.abs(mPs) < 1e-06) {
                            mPs = 0;
                        }
                    }
                    pointForInterpolation = new DiscretePoint(
                            Length.fromMeter(distanceDifference),
                            Velocity.fromMeterPerSecond(mPs),
                            Duration.fromTotalSecond(factor * pointList.get(i).getDuration().getTotalSeconds())
                    );
                }

                // If there is a point that lasts more than 0 second but its length is 0, sublist of (i+1) will be deleted
                // Because it might not be possible to calculate back to the requested point from point at (i+1)
                if (pointList.get(i).getDuration().getTotalMilliSecond() > 0 && pointList.get(i).getDistance().getMeter() == 0) {
                    pointList.subList(i + 1, pointList.size()).clear();
                } else {
                    pointList.subList(i, pointList.size()).clear();
                }

                if (pointForInterpolation != null) {
                    pointList.add(pointForInterpolation);
                }

                // Sonderfall: verbleibende Strecke in alter Liste ist insgesamt null
                // Dann liegt ein neuer Abfahrtsbefehl in einem sehr kurzwährenden Algorithmuslauf vor
                // innerhalb eines haltestellen-aufenthalts. -> Neuen Kurs direkt anhängen
                if (pointList.size() == 0) {
                    pointList.addAll(courseForAppend.pointList);
                    return pointList;
                }

                double timeDifferenceMS = durationUntilUpdate.getTotalMilliSecond() - DiscretePoint.getTotalDuration(pointList).getTotalMilliSecond();

                if (Math.abs(timeDifferenceMS) < 1e-06) timeDifferenceMS = 0;

                // new course started after one stop
                if (timeDifferenceMS > 0) {
                    // create stop point
                    DiscretePoint pointForWaitingTime = new DiscretePoint(
                            Length.fromMeter(0),
                            Velocity.copy(pointList.get(pointList.size() - 1).getVelocity()),
                            Duration.fromTotalMilliSecond(timeDifferenceMS)
                    );
                    pointList.add(pointForWaitingTime);
                }
                pointList.addAll(courseForAppend.pointList);

                return pointList;
            }

            totalMeter += pointList.get(i).getDistance().getMeter();
        }
        return pointList;
    }

    /**Sucht Punkte von einem gegebenen Punktspeicher ausgehend von der maximalen Länge bis zu einem
     * bestimmten Wert basierend auf der angegebenen Startgeschwindigkeit.
     @param fullPoints Vollständige Liste der diskreten Punkte.
     @param length Gewünschte Länge.
     @param startVelocity Startgeschwindigkeit.
     @return Liste der gefundenen Streckenpunkte.
     */
    public static List<DiscretePoint> backwardsFindPoints(List<DiscretePoint> fullPoints, Length length, Velocity startVelocity) {

        List<DiscretePoint> pointList = new ArrayList<>();

        double totalMeter = 0;
        for (int i = fullPoints.size() - 1; i >= 0; i--) {
            DiscretePoint currentPoint = fullPoints.get(i);
            double distDiff = length.getMeter() - (totalMeter + currentPoint.getDistance().getMeter());
            if (distDiff > 1e-06) {
                // continue checking previous points
                pointList.add(0, currentPoint);
                totalMeter += currentPoint.getDistance().getMeter();
            } else {
                if (distDiff > 0) {
                    // create dwelling point that fills difference
                    pointList.add(0, new DiscretePoint(
                            Length.fromMeter(0),
                            Velocity.copy(startVelocity),
                            Duration.fromTotalMilliSecond(currentPoint.getDuration().getTotalMilliSecond())
                    ));
                } else {
                    // interpolate
                    double diffMS = currentPoint.getDuration().getTotalMilliSecond() *
                            (length.getMeter() - totalMeter) /
                            currentPoint.getDistance().getMeter();
                    double meterPerSecond = currentPoint.getVelocity().getMeterPerSecond() -
                            (currentPoint.getVelocity().getMeterPerSecond() - startVelocity.getMeterPerSecond()) *
                                    (length.getMeter() - totalMeter) /
                                    currentPoint.getDistance().getMeter();

                    pointList.add(0, new DiscretePoint(
                            Length.fromMeter(length.getMeter() - totalMeter),
                            Velocity.fromMeterPerSecond(meterPerSecond),
                            Duration.fromTotalMilliSecond(diffMS)
                    ));

                    // starting point with the start velocity
                    pointList.add(0, new DiscretePoint(
                            Length.fromMeter(0),
                            Velocity.copy(startVelocity),
                            Duration.fromTotalMilliSecond(0)
                    ));
                }
                break;
            }
        }
        return pointList;
    }

    //Methoden für die Energiebilanz
    /**Berechnet die Energie für die Zugfahrt des Zuges basierend auf den angegebenen Streckenpunkten.
     @param pointList Liste von diskreten Streckenpunkten
     @param trainDef Definition des Zuges zur Berechnung der Traktionskraft und des Widerstands
     @return Array von Energieverbrauchswerten für Beschleunigung und Fahrwiderstand
     */
    public static Energy[] calculateEnergy(List<DiscretePoint> pointList,TrainDefinition trainDef){
        Energy[] energyArray = new Energy[pointList.size()];
        if (energyArray.length <= 1) return energyArray;
        for (int i = 1; i < pointList.size(); i++) {
            if (pointList.get(i).getVelocity().getMeterPerSecond() >= pointList.get(i - 1).getVelocity().getMeterPerSecond()) {
                //Mittlere Geschwindigkeit in diesem Wegabschnitt
                Velocity velocity = Velocity.fromMeterPerSecond(0.5 * (pointList.get(i).getVelocity().getMeterPerSecond()
                        + pointList.get(i - 1).getVelocity().getMeterPerSecond()));
                Force tractiveForce = ForceCalculator.calculateTractiveForce(trainDef, velocity);
                Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);

                // Geschwindigkeit ist konstant -> Traktionskraft = Fahrwiderstand
                double newton = tractiveForce.getNewton();

                if (pointList.get(i).getVelocity().getMeterPerSecond() == pointList.get(i - 1).getVelocity().getMeterPerSecond())
                    newton = resistance.getNewton();
                energyArray[i] = Energy.fromJoules(newton * pointList.get(i).getDistance().getMeter());
            }
        }
        return energyArray;
    }

    public TrainDynamics getInitialStatus() {
        return initialStatus;
    }

    public final List<DiscretePoint> getPoints() {
        return pointList;
    }

    public final LinkPath getPath() {
        return validPath;
    }

    public Length getLength() {
        double totalMeter = 0;
        for (DiscretePoint point : pointList) {
            totalMeter += point.getDistance().getMeter();
        }
        return Length.fromMeter(totalMeter);
    }

    public Duration getDuration() {
        return DiscretePoint.getTotalDuration(pointList);
    }

    /**Gibt den Zugstatus mit der höchsten Geschwindigkeit zurück.
     @return Der Zugstatus mit der höchsten Geschwindigkeit.
     */
    public TrainDynamics getLastStatusWithHighestVelocity() {
        double lastMpS = pointList.get(pointList.size() - 1).getVelocity().getMeterPerSecond();

        for (int i = pointList.size() - 2; i >= 0; i--) {
            if (pointList.get(i).getVelocity().getMeterPerSecond() - lastMpS <= 1e-06) {
                // found previous highest point
                double totalMS = 0;
                double totalMeter = 0;

                int idxOfRequestPoint = i + 1;
                for (int j = 0; j <= idxOfRequestPoint; j++) {
                    totalMS += pointList.get(j).getDuration().getTotalMilliSecond();
                    totalMeter += pointList.get(j).getDistance().getMeter();
                }
                RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), Length.fromMeter(totalMeter)).getEndPosition();
                return new TrainDynamics(
                        initialStatus.getTime().add(Duration.fromTotalMilliSecond(totalMS)),
                        pos,
                        Velocity.fromMeterPerSecond(lastMpS));
            } else {
                lastMpS = pointList.get(i).getVelocity().getMeterPerSecond();
            }
        }
        return initialStatus;
    }

    public TrainDynamics getFirstStatusWithoutAcceleration() {
        double lastMpS = pointList.get(0).getVelocity().getMeterPerSecond();
        double totalMS = 0;
        double totalMeter = 0;

        for (int i = 1; i < pointList.size(); i++) {
            if (pointList.get(i).getVelocity().getMeterPerSecond() <= lastMpS &&
                    Math.abs(pointList.get(i).getVelocity().getMeterPerSecond() - lastMpS) > 1e-06) {
                // found
                RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), Length.fromMeter(totalMeter)).getEndPosition();
                return new TrainDynamics(
                        initialStatus.getTime().add(Duration.fromTotalMilliSecond(totalMS)),
                        pos,
                        Velocity.fromMeterPerSecond(lastMpS)
                );
            } else {
                lastMpS = pointList.get(i).getVelocity().getMeterPerSecond();

                totalMS += pointList.get(i).getDuration().getTotalMilliSecond();
                totalMeter += pointList.get(i).getDistance().getMeter();
            }
        }
        return initialStatus;
    }

    public static LinkedHashMap<Double, Double> getSpeedLimits(AbstractTrainSimulator train) {
        LinkedHashMap<Double, Double> speedLimitMap = new LinkedHashMap<>();

        LinkPath path = train.getFullPath();

        double meter = 0;
        double lastMeter = 0;
        // initial speed
        double maxKmH = Double.MIN_VALUE;
        if(path.getEdges().get(0).splitByGeometry().size() > 0) {
            maxKmH = path.getEdges().get(0).splitByGeometry().get(0).getMaxVelocityAtEnd().getKilometerPerHour();
        }

        for (LinkEdge originEdge : path.getEdges()) {
            if (originEdge.getLength().getMeter() == 0) continue;
            for (LinkEdge edge : originEdge.splitByGeometry()) {
                double edgeKmH = edge.getMaxVelocityAtEnd().getKilometerPerHour();

                if (Math.abs(edgeKmH - maxKmH) >= 1e-06) {
                    speedLimitMap.put(lastMeter, maxKmH);
                    speedLimitMap.put(meter, maxKmH);

                    maxKmH = edgeKmH;
                    lastMeter = meter;
                }
                meter += edge.getLength().getMeter();
            }
        }
        speedLimitMap.put(lastMeter, maxKmH);
        speedLimitMap.put(meter, maxKmH);
        return speedLimitMap;
    }
}
