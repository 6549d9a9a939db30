package cymenia.messages.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import messages.TrainMetaT;

import cymenia.dispatching.DispatchingSystem;
import cymenia.messages.Message;
import cymenia.messages.MessageType;
import cymenia.messages.MessagesTest;
import cymenia.messages.MetaMessage_Rad_PUL;
import cymenia.messages.OccupancyMessage;
import cymenia.messages.ResourceOccupancyMessage;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The sample simulated with the radio-library link on (DispatchingSystem.setDispComm): the simulation's
 * communicator sends its occupancy messages to a communicator on the RadioLib port that hands them to the
 * demo's listener, which decodes them and replies to the simulation. Both ports are free loopback ports
 * chosen through the settings cymenia.pulsim.port and cymenia.radiolib.port.
 */
public class SocketRadioLibLinkTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";

	@Test
	public void sampleRunDeliversOccupanciesToTheRadioLibAndReceivesItsReplies() throws Exception {
		System.setProperty("cymenia.pulsim.port", String.valueOf(freePort()));
		System.setProperty("cymenia.radiolib.port", String.valueOf(freePort()));
		MessageCommunicator radioLib = new MessageCommunicator("RadioLib");
		LinkedBlockingQueue<Message> delivered = new LinkedBlockingQueue<>();
		radioLib.addMessageListener(new SocketRadioLibServerDemo());
		radioLib.addMessageListener(delivered::add);
		radioLib.initializeRadioLibConn();
		new Thread(radioLib).start();

		SingleSimulationManager simulator = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1",
				SAMPLE + "rollingstock", SAMPLE + "timetable").getSimulator();
		DispatchingSystem dispatching = simulator.getDispatchingSystem();
		List<Message> sent;
		List<Message> received = new ArrayList<>();
		try {
			dispatching.setDispComm(true);
			simulator.run();
			sent = dispatching.getDispCommunication().getSentMessages();
			for (int i = 0; i < sent.size(); i++) {
				Message message = delivered.poll(10, TimeUnit.SECONDS);
				assertNotNull(message, "message " + i + " of " + sent.size() + " delivered");
				received.add(message);
			}
		} finally {
			dispatching.close();
			radioLib.stop();
			System.clearProperty("cymenia.pulsim.port");
			System.clearProperty("cymenia.radiolib.port");
		}

		// the run still ends with every train terminated (3001 runs with moving block: no predicted occupancies)
		assertEquals(SingleSimulationManager.TERMINATED, simulator.getStatus());
		for (AbstractTrainSimulator train : simulator.getTrainSimulators())
			assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");

		// every occupancy message arrives and decodes to what was sent, in the order sent
		assertTrue(sent.size() > 2, sent.toString());
		Set<Double> headings = new HashSet<>();
		for (int i = 0; i < sent.size(); i++) {
			assertEquals(MessageType.PUL_OCCUPANCY, received.get(i).getMessageType());
			assertEquals(sent.get(i).toString(), received.get(i).toString());
			OccupancyMessage occupancy = (OccupancyMessage) received.get(i);
			assertFalse(occupancy.getOccupancyList().isEmpty());
			for (ResourceOccupancyMessage route : occupancy.getOccupancyList()) {
				assertEquals(occupancy.getTxTrainId(), route.getTrain_id());
				assertTrue(route.getStart_blocking_time() <= route.getRelesse_time(), occupancy.toString());
			}
			for (TrainMetaT train : occupancy.getTrainInformation())
				if (train.getVelocity() > 0)
					headings.add(train.getDirection());
		}
		// trains run both ways on the line from A (west) to B (east): heading 0 and pi
		assertEquals(Set.of(0.0, Math.PI), headings);

		// the simulation receives the replies: each carries the occupancy section of a message it sent
		assertFalse(dispatching.getDispCommunication().getReceivedMessages().isEmpty());
		for (Message reply : dispatching.getDispCommunication().getReceivedMessages()) {
			assertEquals(MessageType.RAD_METAMESSAGE, reply.getMessageType());
			byte[] payload = ((MetaMessage_Rad_PUL) reply).getMessageInBytes();
			assertTrue(sent.stream().anyMatch(m -> Arrays.equals(m.getMessageInBytes(), payload)));
		}
	}

	@Test
	public void communicatorClosesEachConnectionItReads() throws Exception {
		int port = freePort();
		MessageCommunicator radioLib = new MessageCommunicator("RadioLib");
		radioLib.setRadioLibConn("127.0.0.1", port);
		radioLib.initializeRadioLibConn();
		new Thread(radioLib).start();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			ByteBuffer message = MessagesTest.sample().toByteBuffer();
			socket.getOutputStream().write(message.array(), message.position(), message.remaining());
			socket.shutdownOutput();
			// the communicator reads the message to its end, then closes its side
			socket.setSoTimeout(10000);
			assertEquals(-1, socket.getInputStream().read());
		} finally {
			radioLib.stop();
		}
		assertEquals(MessagesTest.sample().toString(), radioLib.getReceivedMessages().get(0).toString());
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
