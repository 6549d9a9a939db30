package cymenia.simulation.capacity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.EntryUtilities;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.train.AbstractTrainSimulator;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableView;

/**
 * The headway optimizer in grid search on a moving block line: the sample network with train 3001 (S3, ETCS
 * level 3) alone (sample/capacity/timetable).
 */
public class MovingBlockSpeedLimitsOptimizerTest {

	static final String SAMPLE = "src/test/resources/sample/";

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	@Test
	@Timeout(300)
	public void gridSearchFindsTheBottleneckAndReportsTheHeadwaysOfEachSpeedLimit() throws InterruptedException {
		EntryUtilities utilities = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "railsys/Demo/v1",
				SAMPLE + "railsys/rollingstock", SAMPLE + "capacity/timetable").getUtilities();
		// the bottleneck: the inner step of the blocking time stairway occupied longest
		SingleSimulationManager simulator = SingleSimulationManager.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility());
		simulator.run();
		List<ResourceOccupancy> stairway = simulator.getTrainSimulators().get(0).getBlockingTimeStairWay();
		ResourceOccupancy longest = stairway.get(1);
		for (ResourceOccupancy occupancy : stairway.subList(1, stairway.size() - 1))
			if (occupancy.getDuration().getTotalSeconds() > longest.getDuration().getTotalSeconds())
				longest = occupancy;

		TableView<OptimizeHeadwayInfo> headways = new TableView<>(), optimized = new TableView<>();
		List<String> messages = new ArrayList<>();
		CountDownLatch originChart = new CountDownLatch(1);
		// the tables change on the JavaFX thread only
		List<Boolean> onFxThread = new ArrayList<>();
		ListChangeListener<OptimizeHeadwayInfo> changes = change -> onFxThread.add(Platform.isFxApplicationThread());
		headways.getItems().addListener(changes);
		optimized.getItems().addListener(changes);
		MovingBlockSpeedLimitsOptimizer optimizer = new MovingBlockSpeedLimitsOptimizer(
				utilities.getInfraServiceUtility(), utilities.getRollingStockServiceUtility(),
				utilities.getTimeTableServiceUtility(), headways, optimized,
				new MovingBlockSpeedLimitsOptimizer.IUIController() {
					@Override
					public void updateOptimizationCharts(AbstractTrainSimulator train,
							LinkedHashMap<Double, Double> speedLimits, boolean isOrigin) {
						if (isOrigin && train.getTrain().getNumber().equals("3001") && !speedLimits.isEmpty())
							originChart.countDown();
					}

					@Override
					public void updateMessage(String msg) {
						messages.add(msg);
					}
				}, (short) 0);
		optimizer.start();
		optimizer.join();
		assertTrue(originChart.await(10, TimeUnit.SECONDS));
		waitForFx();

		OptimizeHeadwayInfo origin = optimized.getItems().get(0);
		assertNull(origin.getToBeOptimizedBottleneck());
		assertInstanceOf(MovingBlockResource.class, origin.getBottleneck());
		assertEquals(longest.getResource(), origin.getBottleneck());
		assertEquals(longest.getDuration().getTotalSeconds(), origin.getHeadway().getTotalSeconds(), 1e-6);

		// one simulation per speed limit tried before the bottleneck, slower limits lengthen its occupancy
		assertTrue(headways.getItems().size() > 5);
		double fastest = headways.getItems().get(0).getHeadway().getTotalSeconds();
		double slowest = headways.getItems().get(headways.getItems().size() - 1).getHeadway().getTotalSeconds();
		assertTrue(slowest > fastest + 10, fastest + " " + slowest);
		for (OptimizeHeadwayInfo info : headways.getItems()) {
			assertEquals(origin.getBottleneck(), info.getToBeOptimizedBottleneck());
			assertTrue(info.getVelocity().getKilometerPerHour() > 1 && info.getDistance().getMeter() > 10);
		}
		// a speed limit before the bottleneck shortens it: the best found is the shortest headway tried, and the
		// search ends with a round that finds none shorter
		OptimizeHeadwayInfo best = optimized.getItems().get(optimized.getItems().size() - 1);
		assertTrue(best.getHeadway().getTotalSeconds() < origin.getHeadway().getTotalSeconds() - 1,
				origin.getHeadway() + " " + best.getHeadway());
		assertEquals(headways.getItems().stream().mapToDouble(info -> info.getHeadway().getTotalSeconds()).min()
				.getAsDouble(), best.getHeadway().getTotalSeconds(), 1e-6);
		assertEquals(optimized.getItems().get(optimized.getItems().size() - 2).getHeadway().getTotalSeconds(),
				best.getHeadway().getTotalSeconds(), 1e-6);
		assertEquals("optimization completed in: " + headways.getItems().size() + " rounds.",
				messages.get(messages.size() - 1));
		assertTrue(onFxThread.size() > 5 && !onFxThread.contains(false), onFxThread.toString());
		// the reported headway is that of the speed limits applied, not of the last one tried
		assertEquals(best.getHeadway().getTotalSeconds(), optimizer.getMaxHeadWay().getTotalSeconds(), 1e-6);
	}

	/** lets the JavaFX thread run what was handed to it so far */
	static void waitForFx() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(done::countDown);
		done.await();
	}
}
