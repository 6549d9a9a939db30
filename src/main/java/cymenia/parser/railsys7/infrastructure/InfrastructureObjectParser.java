/*
 * Builds domain objects for the RSL signal, operational point, track vacancy detector and station
 * border records. Each object is stored through the matching service, and the stored result is
 * recorded in the RSL object map under the record's id, where BlockParser later finds the signals.
 * parse walks the record maps in a fixed order, distant signals first. processObject then places
 * each record: one with track info sits on its track's link from port 1 to port 2 at its own
 * length, and one without track info sits at the port of the junction named by its ref node.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.DoubleSlip;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.SingleSlip;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointShuntingSignal;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.parser.railsys7.infrastructure.info.IObjectInfo;
import cymenia.parser.railsys7.infrastructure.info.OperationalPointInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackVacancyDetectorInfo;
import cymenia.units.Length;

public class InfrastructureObjectParser {

	private IInfrastructureServiceUtility serviceUtility;
	private RSLData rslData;

	InfrastructureObjectParser(IInfrastructureServiceUtility serviceUtility, RSLData rslData) {
		this.serviceUtility = serviceUtility;
		this.rslData = rslData;
	}

	void parse() {
		for (SignalInfo distantSignalInfo : rslData.getDistantSignalMap().values()) {
			this.processObject(distantSignalInfo);
		}

		for (SignalInfo signalInfo : rslData.getSignalMap().values()) {
			this.processObject(signalInfo);
		}

		for (OperationalPointInfo opInfo : rslData.getOperationalPointMap().values()) {
			this.processObject(opInfo);
		}

		for (TrackVacancyDetectorInfo tvdInfo : rslData.getTrackVacancyDetectorMap().values()) {
			this.processObject(tvdInfo);
		}

		for (StationBorderInfo sbInfo : rslData.getStationBorderMap().values()) {
			this.processObject(sbInfo);
		}

	}

	private void processObject(IObjectInfo objectInfo) {

		TrackInfo trackInfo = objectInfo.getTrackInfo();
		// Without track info, the object lies on a junction. Among the ports of the RSL node with
		// the object's id, the first whose element name equals the ref node id supplies the
		// positions; if none matches, nothing is created.
		if (trackInfo == null) {
			Collection<Port> ports = this.rslData.getNodeMap().get(objectInfo.getId()).getPorts();
			for (Port port : ports) {
				String junctionInfoId = port.getInfrastructureElement().getName();
				if (junctionInfoId.equals(objectInfo.getRefNodeId())) {
					this.createObject(objectInfo, this.getRelateivePositions(port));
					break;
				}
			}
			return;
		}

		Track track = trackInfo.getTrack();

		// A track info without a built Track creates nothing.
		if (track != null) {
			this.createObject(objectInfo,
					this.getRelativePositions(track, objectInfo.getLength(), objectInfo.isReverse()));
		}
	}

	/**
	 * The object map receives the instance returned by each store call, not the one built here.
	 */
	private void createObject(IObjectInfo objectInfo, List<RelativePosition> positions) {

		if (objectInfo instanceof SignalInfo) {
			SignalInfo signalInfo = (SignalInfo) objectInfo;

			AbstractSignal signal = null;
			// A signal without a track id is a plain signal, typed by getSignalType and named by
			// its name, or by its id when it has no name.
			if (signalInfo.getTrackId() == null) {
				signal = AbstractSignal.createSignal(null, positions, this.getSignalType(signalInfo));

				if (signalInfo.getName() != null) {
					signal.setName(signalInfo.getName());
				} else {
					signal.setName(signalInfo.getId());
				}
				signal = serviceUtility.getSignallingService().storeSignal(signal);
			} else {
				// With a track id, it becomes an operational point signal: shunting for type
				// "shunting" and main otherwise, named by its name or the track id. It is stored
				// with the signalling service and then with the operational point service, and the
				// second result is kept.
				if (signalInfo.getType().equals("shunting")) {
					signal = new OperationalPointShuntingSignal(null, signalInfo.getTrackId(), positions);
				} else {
					signal = new OperationalPointMainSignal(null, signalInfo.getTrackId(), positions);
				}

				if (signalInfo.getName() != null) {
					signal.setName(signalInfo.getName());
				} else {
					signal.setName(signalInfo.getTrackId());
				}
				signal = this.serviceUtility.getSignallingService().storeSignal(signal);
				signal = serviceUtility.getOperationalPointService().storeOperationalPointSignal(signal);
			}

			rslData.getObjectMap().put(objectInfo.getId(), signal);
		}

		if (objectInfo instanceof OperationalPointInfo) {
			
			OperationalPointInfo opInfo = (OperationalPointInfo) objectInfo;
			
			// Type "timingPoint" gives a measurement point; any other operational point type gives
			// a stop.
			if (opInfo.getType().equals("timingPoint")) {
				MeasurementPoint mp = MeasurementPoint.createMeasurementPoint(null, ((OperationalPointInfo) objectInfo).getTrackId(),
						positions);
				rslData.getObjectMap().put(objectInfo.getId(),
						serviceUtility.getOperationalPointService()
								.storeMeasurementPoint(mp));
				
			}
			else {
				Stop stop = Stop.createStop(null, ((OperationalPointInfo) objectInfo).getTrackId(), positions);
				rslData.getObjectMap().put(objectInfo.getId(),
						serviceUtility.getOperationalPointService().storeStop(stop));
			}
		}

		if (objectInfo instanceof TrackVacancyDetectorInfo) {

			RouteReleasingPoint routeReleasingPoint = RouteReleasingPoint.createRouteReleasingPoint(null, positions);
			rslData.getObjectMap().put(objectInfo.getId(),
					serviceUtility.getSignallingService().storeRouteReleasingPoint(routeReleasingPoint));
		}

		if (objectInfo instanceof StationBorderInfo) {
			// The station is looked up by name, using the border's station id.
			Station station = serviceUtility.getNetworkService()
					.findStationByName(((StationBorderInfo) objectInfo).getStationId());
			StationBorder stationBorder = StationBorder.createStationBorder(null, station, positions);
			rslData.getObjectMap().put(objectInfo.getId(),
					serviceUtility.getNetworkService().storeStationBorder(stationBorder));
		}
	}

	/**
	 * Maps the RSL signal type string to the code passed to AbstractSignal.createSignal:
	 * "mainSignal", "entry", "exit" and "atcBoard" give 1, "shunting" gives 4, "distantSignal"
	 * gives 2, and anything else gives 0.
	 */
	private int getSignalType(SignalInfo signalInfo) {
		if (signalInfo.getType().equals("mainSignal") || signalInfo.getType().equals("entry")
				|| signalInfo.getType().equals("exit") || signalInfo.getType().equals("atcBoard")) {
			return 1;
		} else if (signalInfo.getType().equals("shunting")) {
			return 4;
		} else if (signalInfo.getType().equals("distantSignal")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Returns one position on the link from port 1 to port 2, at the given length along it,
	 * reversed when isReverse is set.
	 */
	private List<RelativePosition> getRelativePositions(Track track, Length length, boolean isReverse) {
		List<RelativePosition> positions = new ArrayList<>();
		if (!isReverse) {
			positions.add(RelativePosition.create(track.findLink(1, 2), length));
		} else {
			positions.add(RelativePosition.create(track.findLink(1, 2), length).getReverse());
		}
		return positions;
	}

	/**
	 * Builds positions at 0 m for an object at a junction port. On a three-port element, port 1
	 * gives reversed positions on links 1→2 and 1→3, and port 2 or 3 gives an unreversed position
	 * on link 1→port. On a four-port element every position is reversed. Each port gets link 3→1,
	 * 4→2, 1→3 or 2→4, plus 4→1 and 1→4 on ports 1 and 4 of a SingleSlip or DoubleSlip, and 3→2
	 * and 2→3 on ports 2 and 3 of a DoubleSlip. So port 2 of a DoubleSlip gives 4→2 and 3→2. Other
	 * port counts give an empty list.
	 */
	private List<RelativePosition> getRelateivePositions(Port port) {

		List<RelativePosition> positions = new ArrayList<>();

		InfrastructureElement element = port.getInfrastructureElement();

		Length length = Length.fromMeter(0);

		if (element.getPorts().size() == 3) {

			if (port.getNumber() == 1) {
				positions.add(RelativePosition.create(element.findLink(1, 2), length).getReverse());
				positions.add(RelativePosition.create(element.findLink(1, 3), length).getReverse());
			} else {
				positions.add(RelativePosition.create(element.findLink(1, port.getNumber()), length));
			}
		}
		if (element.getPorts().size() == 4) {

			if (port.getNumber() == 1) {
				positions.add(RelativePosition.create(element.findLink(3, 1), length).getReverse());
				if (element instanceof SingleSlip || element instanceof DoubleSlip) {
					positions.add(RelativePosition.create(element.findLink(4, 1), length).getReverse());
				}
			}

			if (port.getNumber() == 2) {
				positions.add(RelativePosition.create(element.findLink(4, 2), length).getReverse());
				if (element instanceof DoubleSlip) {
					positions.add(RelativePosition.create(element.findLink(3, 2), length).getReverse());
				}
			}

			if (port.getNumber() == 3) {
				positions.add(RelativePosition.create(element.findLink(1, 3), length).getReverse());

				if (element instanceof DoubleSlip) {
					positions.add(RelativePosition.create(element.findLink(2, 3), length).getReverse());
				}
			}

			if (port.getNumber() == 4) {
				positions.add(RelativePosition.create(element.findLink(2, 4), length).getReverse());

				if (element instanceof SingleSlip || element instanceof DoubleSlip) {
					positions.add(RelativePosition.create(element.findLink(1, 4), length).getReverse());
				}
			}
		}

		return positions;
	}
}
