/*
 * Runs a non-persistent ActiveMQ broker in-process on a free port and checks a topic communicator
 * and sender against it. Messages from the sender's main and from an explicit send must arrive,
 * repeated sends must leave no producers open, and a broker that refuses connections must make
 * start throw. The static block fixes the port before any test runs and publishes it as the
 * property the default broker URL reads. Each test stops the communicator and the broker in a
 * finally block.
 */
package cymenia.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import cymenia.messages.MessagesTest;
import cymenia.messages.OccupancyMessage;

public class TopicMessagingTest {

	static final int PORT;
	static {
		// Port 0 makes the socket bind a free port; the socket is closed again so the broker can
		// bind that number later.
		try (ServerSocket socket = new ServerSocket(0)) {
			PORT = socket.getLocalPort();
		} catch (Exception e) {
			// A static initialiser cannot throw the checked exception, so it is wrapped.
			throw new ExceptionInInitializerError(e);
		}
		// the code's default broker URL (failover://tcp://localhost:61616) takes its port from this setting, read once
		System.setProperty("org.apache.activemq.AMQ_PORT", String.valueOf(PORT));
	}

	static BrokerService startBroker(Path dir, BrokerPlugin... plugins) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setDataDirectoryFile(dir.toFile());
		broker.setPlugins(plugins);
		broker.addConnector("tcp://localhost:" + PORT);
		broker.start();
		return broker;
	}

	@Test
	@Timeout(120)
	void senderReachesCommunicator(@TempDir Path dir) throws Exception {
		BrokerService broker = startBroker(dir);

		// Standard output goes to a buffer while the communicator runs, so its printed lines can
		// be checked; the finally block restores it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		TopicMessageCommunicator communicator = new TopicMessageCommunicator("TOPICConsumer",
				List.of("SIRO_OCCUPANCY", "SIRO_DISPATCHING"));
		OccupancyMessage sent = MessagesTest.sample();
		try {
			System.setOut(new PrintStream(printed, true));
			communicator.start();
			TopicMessageSender.main(new String[0]);
			TopicMessageSender.getInstance().sendMessage("SIRO_OCCUPANCY", sent);
			// Waits until two messages have arrived, one from main and one from the explicit send,
			// and the welcome text shows up in the captured output; the timeout ends a wait that
			// never finishes.
			while (communicator.getReceivedMessages().size() < 2 || !printed.toString().contains("ActiveMQ."))
				Thread.sleep(100);
		} finally {
			System.setOut(out);
			communicator.stop();
			broker.stop();
		}
		String text = printed.toString();
		assertTrue(text.contains("TOPICConsumer received PUL_OCCUPANCY;1;-1;"), text);
		assertTrue(text.contains(": Hello! Welcome to the world of ActiveMQ."), text);
		OccupancyMessage fromMain = (OccupancyMessage) communicator.getReceivedMessages().stream()
				.filter(m -> m.getTxTrainId() == 1).findFirst().get();
		// The first occupancy of main's message starts blocking 600000 ms, ten minutes, after the
		// message timestamp.
		assertEquals(600000L, fromMain.getOccupancyList().get(0).getStart_blocking_time() - fromMain.getTxTimestamp());
		// The sample is found among the received messages by its string form.
		assertTrue(communicator.getReceivedMessages().stream().anyMatch(m -> m.toString().equals(sent.toString())));
	}

	@Test
	@Timeout(120)
	void sendingReleasesItsProducers(@TempDir Path dir) throws Exception {
		BrokerService broker = startBroker(dir);
		TopicMessageCommunicator communicator = new TopicMessageCommunicator("TOPICConsumer", List.of("SIRO_OCCUPANCY"));
		try {
			communicator.start();
			TopicMessageSender sender = TopicMessageSender.getInstance();
			for (int i = 0; i < 3; i++) {
				sender.sendMessage("SIRO_OCCUPANCY", MessagesTest.sample());
				communicator.sendMessage(MessagesTest.sample());
			}
			// on the sender's topic and the communicator's (its message type); the broker learns of closings soon after
			long producers = producers(broker, "SIRO_OCCUPANCY", "PUL_OCCUPANCY");
			// Polls up to 100 times every 100 ms, about ten seconds, until both topics count no
			// producer.
			for (int i = 0; i < 100 && producers > 0; i++) {
				Thread.sleep(100);
				producers = producers(broker, "SIRO_OCCUPANCY", "PUL_OCCUPANCY");
			}
			assertEquals(0, producers);
		} finally {
			communicator.stop();
			broker.stop();
		}
	}

	/**
	 * Sums the producers the broker currently counts on each named topic.
	 */
	static long producers(BrokerService broker, String... topics) throws Exception {
		long count = 0;
		for (String topic : topics)
			count += broker.getDestination(new ActiveMQTopic(topic)).getDestinationStatistics().getProducers().getCount();
		return count;
	}

	@Test
	@Timeout(120)
	void startFailsWhenTheBrokerRefusesTheConnection(@TempDir Path dir) throws Exception {
		// a broker that takes known users only: the communicator connects without one
		BrokerPlugin knownUsersOnly = next -> new BrokerFilter(next) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				// Every connection attempt is refused while the broker adds it, so no client can
				// connect.
				throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
			}
		};
		BrokerService broker = startBroker(dir, knownUsersOnly);
		TopicMessageCommunicator communicator = new TopicMessageCommunicator("TOPICConsumer", List.of("SIRO_OCCUPANCY"));
		try {
			// stop still runs afterwards, on a communicator whose start failed.
			assertThrows(JMSException.class, communicator::start);
		} finally {
			communicator.stop();
			broker.stop();
		}
	}
}
