/*
 * Round-trips the message classes through JAXB XML and through their own byte format, comparing
 * toString output before and after. In the byte test, each encoded buffer passes through
 * received() before decoding. Each result is then dispatched on Message.getMessageType, as a
 * reader would.
 */
package cymenia.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import messages.TrainMetaT;

public class MessagesTest {

	/** an occupancy message with two trains and two occupancies; its toString names every field */
	public static OccupancyMessage sample() {
		return new OccupancyMessage(7, 70, 123456789L,
				new ArrayList<>(List.of(new ResourceOccupancyMessage(7, 3, 1000L, 61000L),
						new ResourceOccupancyMessage(8, 4, 2000L, 62000L))),
				new ArrayList<>(List.of(new TrainMetaT(7, 70, new Double[] { 1.5, -2.5 }, 12.5, 0.25),
						new TrainMetaT(8, 80, new Double[] { 3.0, 4.0 }, 0., -1.5))));
	}

	/** as MessageCommunicator receives bytes: into a 2048-byte buffer, then flipped */
	static ByteBuffer received(ByteBuffer sent) {
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		buffer.put(sent);
		// flip sets the limit to the copied bytes and the position back to 0; without it,
		// getMessageType would read past the data.
		buffer.flip();
		return buffer;
	}

	@Test
	void xmlRoundTripKeepsEveryField() throws Exception {
		OccupancyMessage sent = sample();
		JAXBContext context = JAXBContext.newInstance(OccupancyMessage.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(sent, xml);
		Object back = context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals(sent.toString(), back.toString());
	}

	@Test
	void byteFormatRoundTripsEachType() {
		OccupancyMessage occupancy = sample();
		ByteBuffer bytes = received(occupancy.toByteBuffer());
		assertEquals(MessageType.PUL_OCCUPANCY, Message.getMessageType(bytes));
		assertEquals(occupancy.toString(), OccupancyMessage.createFromSocket(bytes).toString());

		// the radio library's reply carries the occupancy section as payload
		byte[] payload = occupancy.getMessageInBytes();
		// One int plus 24 bytes for each of the two occupancies of sample(): 4 + 48 = 52 bytes.
		assertEquals(Integer.BYTES + 2 * 24, payload.length);
		MetaMessage_Rad_PUL reply = new MetaMessage_Rad_PUL(1, 2, 3000L, 4, 5, 3100L, payload);
		bytes = received(reply.toByteBuffer());
		assertEquals(MessageType.RAD_METAMESSAGE, Message.getMessageType(bytes));
		MetaMessage_Rad_PUL decoded = MetaMessage_Rad_PUL.createFromSocket(bytes);
		assertEquals(reply.toString(), decoded.toString());
		// The payload comes back byte for byte through the reply's encoding.
		assertArrayEquals(payload, decoded.getMessageInBytes());

		// any other type is read back as its bare header
		bytes = received(new Message(MessageType.PUL_POSITION, 9, 90, 5000L).toByteBuffer());
		assertEquals(MessageType.PUL_POSITION, Message.getMessageType(bytes));
		// The bare header prints its type as UNKNOWN rather than PUL_POSITION, then the three
		// header values, each ended by a semicolon.
		assertEquals("UNKNOWN;9;90;5000;", Message.create(bytes).toString());
	}
}
