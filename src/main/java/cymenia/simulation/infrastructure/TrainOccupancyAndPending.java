package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * One occupation or one waiting interval of a train on an infrastructure element.
 */
public class TrainOccupancyAndPending {

	/**
	 * on a track: the occupied edge of the track
	 */
	public TrainOccupancyAndPending(AbstractTrainSimulator train, Time startTime, Time endTime, LinkEdge edge) {
		this.train = train;
		this.startTime = startTime;
		this.endTime = endTime;
		this.edge = edge;
	}

	/**
	 * on a junction
	 */
	public TrainOccupancyAndPending(AbstractTrainSimulator train, Time startTime, Time endTime) {
		this(train, startTime, endTime, null);
	}

	public Duration getDuration() {
		return endTime.getDifference(startTime);
	}

	public LinkEdge getEdge() {
		return edge;
	}

	@Override
	public String toString() {
		return new StringBuilder("TrainOccupancyAndPending [train=").append(train).append(", ").append(startTime)
				.append(" - ").append(endTime).append(", edge=").append(edge).append("]").toString();
	}

	private final AbstractTrainSimulator train;
	private final Time startTime;
	private final Time endTime;
	private final LinkEdge edge;
}
