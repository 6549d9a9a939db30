/*
 * Models a directed connection between two ports of one infrastructure element, carrying geometry
 * pieces laid end to end from the start port. Lookups by distance, such as maximum speed or map
 * coordinates, walk that list and add up metres as they go. updateGeometries replaces part of the
 * list, and coordinates come from the element's point list scaled to the link's length. Instances
 * come only from create, which rejects null ports, or from asNull.
 */
package cymenia.infrastructure.element.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Percentage;
import cymenia.units.Velocity;

public class Link implements Serializable {
	private Port startPort;
	private Port endPort;
	/**
	 * Pieces are ordered from the start port, and the sum of their lengths is the link length that
	 * every distance lookup relies on.
	 */
	private List<IGeometry> geometries;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Link between two Port.asNull() ports, with an empty geometry list.
	 */
	public static Link asNull() {
		return new Link(Port.asNull(), Port.asNull());
	}

	static Link create(Port startPort, Port endPort) {
		if (startPort == null) {
			throw new IllegalArgumentException("Start Port should not be Null");
		}
		if (endPort == null) {
			throw new IllegalArgumentException("End Port should not be Null");
		}
		return new Link(startPort, endPort);
	}

	public void addGeometry(IGeometry geometry) {
		geometries.add(geometry);
	}

	/**
	 * Replaces the geometries covering the range beginning at the given start
	 * with the given geometries; geometries before and after the range are kept,
	 * cut at the range borders.
	 * 
	 * @param inputGeometries
	 * @param start
	 */
	public void updateGeometries(List<IGeometry> inputGeometries, Length start) {
		// Example: pieces of 100 m and 200 m, start 50 m and input totalling 100 m give pieces of
		// 50 m (first piece's attributes), then the input, then 150 m (second piece's attributes),
		// keeping the 300 m total.
		double startMeter = start.getMeter();
		double inputMeter = 0;
		
		for(IGeometry geometry : inputGeometries) {
			inputMeter += geometry.getLength().getMeter();
		}
		
		if(geometries == null) {
			return;
		}
		
		// A range running past the millimetre-rounded total length leaves the geometry unchanged.
		if(startMeter + inputMeter > this.getTotalLength().getMeter()) {
			return;
		}
		
		double totalMeter = 0.0;
		List<IGeometry> newGeometries = new ArrayList<IGeometry>();
		
		// Keeps whole pieces that end at or before the start, then a copy of the piece containing
		// the start, cut to end exactly there.
		for(IGeometry geometry : this.getGeometries()) {
			if(totalMeter + geometry.getLength().getMeter() <= startMeter) {
				newGeometries.add(geometry);
				totalMeter += geometry.getLength().getMeter();
			}else {
				newGeometries.add(new SimpleGeometry(Length.fromMeter(startMeter - totalMeter), geometry.getCurvature(), geometry.getGradient(), geometry.getMaxVelocity()));
				break;
			}
		}
		
		newGeometries.addAll(inputGeometries);
		
		totalMeter = 0.0;
		boolean isReached = false;
		// Skips pieces ending at or before the range end, adds what remains of the piece crossing
		// it, then adds every later piece unchanged.
		for(IGeometry geometry : this.getGeometries()) {
			if(isReached) {
				newGeometries.add(geometry);
			}else {
				if(totalMeter + geometry.getLength().getMeter() > startMeter + inputMeter) {
					newGeometries.add(new SimpleGeometry(Length.fromMeter(totalMeter + geometry.getLength().getMeter() - startMeter - inputMeter), geometry.getCurvature(), geometry.getGradient(), geometry.getMaxVelocity()));
					isReached = true;
				}
			}
			totalMeter += geometry.getLength().getMeter();
		}
		
		geometries = newGeometries;
	}
	
	public void setGeometries(List<IGeometry> geometries) {
		this.geometries = geometries;
	}

	public Port getStartPort() {
		return startPort;
	}

	public Port getEndPort() {
		return endPort;
	}

	public List<IGeometry> getGeometries() {
		return geometries;
	}
	
	/**
	 * A distance exactly on a border between pieces takes the earlier piece's speed. Past the end,
	 * the last piece's speed is returned directly rather than through Velocity.copy.
	 */
	public Velocity getMaxVelocityAt(Length distance) {

		double meter = 0;
		for (IGeometry geomerty : geometries) {
			if (meter + geomerty.getLength().getMeter() >= distance.getMeter() && meter <= distance.getMeter()) {
				return Velocity.copy(geomerty.getMaxVelocity());
			}

			meter += geomerty.getLength().getMeter();
		}

		return geometries.get(geometries.size() - 1).getMaxVelocity();
	}

	/**
	 * Takes the minimum over every piece ending at or after the distance, including the one that
	 * contains it; if no piece qualifies, Double.MAX_VALUE km/h is returned.
	 */
	public Velocity getMaxVelocityAfter(Length distance) {
		double kmph = Double.MAX_VALUE;
		double meter = 0.0;

		for (IGeometry geomerty : geometries) {
			if (meter + geomerty.getLength().getMeter() >= distance.getMeter()) {
				if (geomerty.getMaxVelocity().getKilometerPerHour() < kmph) {
					kmph = geomerty.getMaxVelocity().getKilometerPerHour();
				}
			}

			meter += geomerty.getLength().getMeter();
		}

		return Velocity.fromKilometerPerHour(kmph);
	}

	public Length getTotalLength() {
		double lengthInMeter = 0.0;
		for (IGeometry geometry : geometries) {
			lengthInMeter += geometry.getLength().getMeter();
		}
		// Rounds to whole millimetres, so 100.0004 m becomes 100.0 m.
		return Length.fromMeter(Math.round((lengthInMeter)*1000.0)/1000.0);
	}

	public LinkKey getLinkKey() {
		return new LinkKey(startPort.getInfrastructureElement().getId(), startPort.getNumber(), endPort.getNumber());
	}

	public Link getReverse() {
		return getStartPort().getInfrastructureElement().findLink(endPort.getNumber(), startPort.getNumber());
	}

	public InfrastructureElement getInfrastructureElement() {
		return getStartPort().getInfrastructureElement();
	}

	public List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates=new ArrayList<Coordinate>();
		// Tracks store a single point list for link 1-2: a link starting at port 1 uses it as is,
		// and any other link gets it reversed by inserting each point at the front. Other elements
		// give three points: start port, centre, end port.
		if (getInfrastructureElement() instanceof Track) {
			if (startPort.getNumber()==1) {
				return ((Track)getInfrastructureElement()).getCoordinateAtLink12();
		    }else {
			    for (Coordinate coordinate:((Track)getInfrastructureElement()).getCoordinateAtLink12()) {
				     coordinates.add(0,coordinate);
			    }
			    return coordinates;
		    }
		}else {
			coordinates.add(getStartPort().getCoordinate());
			coordinates.add(getInfrastructureElement().getCentreCoordinate());
			coordinates.add(getEndPort().getCoordinate());
			return coordinates;
		}
	}
	
	/**
	 * Example: a 300 m link with segments of 10 and 20 coordinate units gives 10 m per unit. A
	 * distance of 150 m passes segment 0, which ends at 100 m, and lands in segment 1 with
	 * currentDistance 10.
	 */
	public Coordinate getCoordinate(Length distance) {
		List<Coordinate> linkCoordinates=getCoordinates();
		Double[] distances=new Double[linkCoordinates.size()-1];
		double totalDistance=0;
		for (int i=0;i<linkCoordinates.size()-1;i++) {
			distances[i]=Coordinate.getDistance(linkCoordinates.get(i),linkCoordinates.get(i+1));
			totalDistance+=distances[i];
		}
		
		// Points with no extent give no scale, so the last point is returned.
		if (totalDistance==0) {
			return linkCoordinates.get(linkCoordinates.size()-1);
		}
		
		double convertUnit=getTotalLength().getMeter()/totalDistance;
		double currentDistance=0;
		for (int j=0;j<distances.length;j++) {
			// The 1e-6 m tolerance lets a distance equal to a segment's end still match it despite
			// rounding.
			if ((currentDistance+distances[j])*convertUnit-distance.getMeter()>=-0.000001) {
				return calculateCoordinate(this, distance, currentDistance, convertUnit, distances[j], totalDistance, linkCoordinates.get(j), linkCoordinates.get(j+1));
			}
			currentDistance+=distances[j];
		}
		return linkCoordinates.get(linkCoordinates.size()-1);
	}
	
	/**
	 * The fraction along segment j is the metres past its start divided by its length in metres;
	 * for the example above that is (150 − 100) / (300·20/30) = 0.25. A zero-length link uses 1.0.
	 */
	public static Coordinate calculateCoordinate(Link link,Length positionDistance,double currentDistance,double convertUnit,double distanceInJ,double totalDistance,Coordinate linkCoorInJ,Coordinate linkCoorInJNext ) {
		Percentage percentage=Percentage.fromDouble(1.0);
		if (link.getTotalLength().getMeter()!=0) {
			percentage=Percentage.fromDouble((positionDistance.getMeter()-currentDistance*convertUnit)/(link.getTotalLength().getMeter()*distanceInJ/totalDistance));
		}
		return Coordinate.getCoordinateByPercentage(linkCoorInJ, linkCoorInJNext, percentage);
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof Link)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		Link link = (Link) obj;
		// Equality depends only on the two ports and ignores geometry, consistent with hashCode.
		if (startPort.equals(link.startPort) && endPort == link.endPort) {
			return true;
		}
		return false;
	}
	
	public int hashCode() {
		return startPort.hashCode()*17 + endPort.hashCode()*31;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(startPort.getInfrastructureElement().toString());
		sb.append(".Link:");
		sb.append(startPort.getNumber());
		sb.append("-");
		sb.append(endPort.getNumber());
		return sb.toString();
	}
	
	private Link(Port startPort, Port endPort) {
		this.startPort = startPort;
		this.endPort = endPort;
		this.geometries = new ArrayList<IGeometry>();
	}
}
