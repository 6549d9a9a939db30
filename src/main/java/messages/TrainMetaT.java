/*
 * Serializable record of one train's ID, trip ID, coordinate pair, velocity and direction. JAXB
 * binds it to XML through its fields rather than its getters.
 */
package messages;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TrainMetaT implements Serializable {
	private int trainID; //type
	private int tripID;
	private Double[] coordinates; //lng, lat
	private double velocity;
	private double direction;
	
	public TrainMetaT(int trainID, int tripID, Double[] coordinates, double velocity, double direction) {
		this.trainID = trainID;
		this.tripID = tripID;
		this.coordinates = coordinates;
		this.velocity = velocity;
		this.direction = direction;
	}

	/**
	 * JAXB needs a no-argument constructor to create an instance before it fills the fields;
	 * making it private keeps other code on the full constructor.
	 */
	private TrainMetaT() {} // for JAXB
	
	public int getTrainID() {
		return this.trainID;
	}
	
	public int getTripID() {
		return this.tripID;
	}
	
	public Double[] getCoordinates() {
		return this.coordinates;
	}
	
	public double getVelocity() {
		return this.velocity;
	}
	
	public double getDirection() {
		return this.direction;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Coordinates are cut to whole numbers by intValue, so 13.7 prints as 13. The array needs
		// at least two non-null elements, or this throws.
		sb.append("trainID: ").append(this.trainID).append(" tripID: ").append(this.tripID).append(" coordinates: ").append(this.coordinates[0].intValue()).append(" , ").append(this.coordinates[1].intValue())
		.append(" Velocity: ").append(this.velocity).append(" direction: ").append(this.direction);
		return new String(sb);
	}
}
