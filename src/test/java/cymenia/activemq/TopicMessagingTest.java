package cymenia.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import cymenia.messages.MessagesTest;
import cymenia.messages.OccupancyMessage;

public class TopicMessagingTest {

	@Test
	@Timeout(120)
	void senderReachesCommunicator(@TempDir Path dir) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// the code's default broker URL (failover://tcp://localhost:61616) takes its port from this setting
		System.setProperty("org.apache.activemq.AMQ_PORT", String.valueOf(port));
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setDataDirectoryFile(dir.toFile());
		broker.addConnector("tcp://localhost:" + port);
		broker.start();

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
		assertEquals(600000L, fromMain.getOccupancyList().get(0).getStart_blocking_time() - fromMain.getTxTimestamp());
		assertTrue(communicator.getReceivedMessages().stream().anyMatch(m -> m.toString().equals(sent.toString())));
	}
}
