/*
 * Runs the conflict sample with a dispatching service that records each state it is given and
 * always picks the first action, then checks the graph of every recorded state. The expected count
 * of cross-train edges is the sum, over ordered pairs of different trains, of the product of their
 * occupancy counts. The edges between different trains must give exactly that many distinct source
 * and destination index pairs, with none repeated.
 */
package cymenia.dispatching.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.IDispatchingService;
import cymenia.dispatching.reinforcement.feature.FeatureEdge;
import cymenia.dispatching.reinforcement.feature.FeatureNode;
import cymenia.dispatching.services.Py4JDispatchingSystemTest;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.units.Duration;

/**
 * The states a dispatching service is given on the sample, where 1001 and 2001 both ask for switch W1 at
 * 08:00:00: each state's graph joins the predicted occupancies of two different trains once each way.
 */
public class StateTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";

	@Test
	public void occupanciesOfDifferentTrainsAreJoinedOnceEachWay() throws Exception {
		List<State> states = new ArrayList<>();
		// Only determineAction has an effect; the other service calls do nothing.
		IDispatchingService firstAction = new IDispatchingService() {
			public void start() { }
			public void stop() { }
			public Action determineAction(State state, List<Action> actions) {
				states.add(state);
				return actions.get(0);
			}
			public void saveAction(Action action, Duration currentPending) { }
			public void training() { }
		};
		SingleSimulationManager simulator = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1",
				SAMPLE + "rollingstock", Py4JDispatchingSystemTest.conflictTimetable().toString()).getSimulator();
		simulator.setDispatchingSystem(new DispatchingSystem(firstAction) { });
		simulator.run();

		assertFalse(states.isEmpty());
		for (State state : states) {
			int expected = 0;
			// Lists are compared by identity, so each is paired with every other once in each
			// order: trains with 3 and 2 occupancies give 3*2 + 2*3 = 12.
			for (List<FeatureNode> nodes : state.getMapTrainOccupancy().values())
				for (List<FeatureNode> others : state.getMapTrainOccupancy().values())
					if (nodes != others)
						expected += nodes.size() * others.size();
			assertTrue(expected > 0, "two trains with predicted occupancies");
			Set<List<Integer>> joined = new HashSet<>();
			// Edges within one train are skipped, and a repeated index pair makes the add return
			// false.
			for (FeatureEdge edge : state.getEdgeLists())
				if (!edge.getSource().getTrain().equals(edge.getDestination().getTrain()))
					assertTrue(joined.add(List.of(edge.getSource().getIndex(), edge.getDestination().getIndex())),
							"edge " + edge.getSource().getIndex() + " -> " + edge.getDestination().getIndex() + " twice");
			assertEquals(expected, joined.size());
		}
	}
}
