package messages;

public class TrainMetaT {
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
		sb.append("trainID: ").append(this.trainID).append(" tripID: ").append(this.tripID).append(" coordinates: ").append(this.coordinates[0].intValue()).append(" , ").append(this.coordinates[1].intValue())
		.append(" Velocity: ").append(this.velocity).append(" direction: ").append(this.direction);
		return new String(sb);
	}
}
