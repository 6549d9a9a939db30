/*
 * Publishes Message objects as JMS object messages to named topics on an ActiveMQ broker at the
 * client library's default broker URL. getInstance creates a sender and opens and starts one
 * connection that all later sends share. Each sendMessage call then opens a short-lived
 * non-transacted session on that connection, creates a producer for the topic, sends and closes
 * the session. main is a standalone demo that opens its own connection and publishes a greeting
 * text and one occupancy message to a fixed topic.
 */
package cymenia.activemq;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import messages.TrainMetaT;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

import cymenia.messages.Message;
import cymenia.messages.OccupancyMessage;
import cymenia.messages.ResourceOccupancyMessage;

public class TopicMessageSender {
	private String url = ActiveMQConnection.DEFAULT_BROKER_URL;
	private Connection connection = null;

	/**
	 * Use this factory rather than the constructor, because connection is only set by initialize
	 * and sendMessage dereferences it.
	 */
	public static TopicMessageSender getInstance() throws JMSException {
		TopicMessageSender sender = new TopicMessageSender();
		sender.initialize();
		return sender;
	}

	private void initialize() throws JMSException {
		ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
		connection = connectionFactory.createConnection();
		connection.start();
	}

	/**
	 * A new session and producer are made for every call, so repeated sends to the same topic
	 * reopen them each time.
	 */
	public void sendMessage(String topic, Message message) throws JMSException {
		// Create a Session
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// Create the destination
		Destination destination = session.createTopic(topic);

		// Create the MessageProducer
		MessageProducer producer = session.createProducer(destination);

		// createObjectMessage takes a Serializable, so the payload travels as a Java-serialized
		// object that subscribers must deserialize with the same classes.
		ObjectMessage objMessage = session.createObjectMessage(message);

		// Send the message
		producer.send(objMessage);
		session.close();
	}

	public static void main(String[] args) throws JMSException {
		// Broker URL for the ConnectionFactory
		String url = ActiveMQConnection.DEFAULT_BROKER_URL;
		// Create topic.
		String topic = "SIRO_DISPATCHING";

		ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
		Connection connection = connectionFactory.createConnection();
		connection.start();

		// Create a Session
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// Create the destination (Topic or Queue)
		Destination destination = session.createTopic(topic);

		// Create a MessageProducer from the Session.
		MessageProducer producer = session.createProducer(destination);

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date date = new Date();
		long stamp = date.getTime();
		// Advance 10 minutes (600000 ms)
		long start = stamp + 600000;
		// With stamp T, start is T + 600000 and release is T + 660000, giving a one-minute
		// occupancy window that begins ten minutes from now.
		long release = start + 60000;
		ArrayList<ResourceOccupancyMessage> irMessageList = new ArrayList<ResourceOccupancyMessage>();
		irMessageList.add(new ResourceOccupancyMessage(1, 1, start, release));
		OccupancyMessage om = new OccupancyMessage(1, -1,  stamp, irMessageList, new ArrayList<TrainMetaT>());
		ObjectMessage objMessage = session.createObjectMessage(om);
		// The greeting is prefixed with the current time in day/month/year hour:minute:second
		// form.
		TextMessage message = session
				.createTextMessage(formatter.format(date) + ": Hello! Welcome to the world of ActiveMQ.");

		// Send a text message.
		producer.send(message);
		// Send a message.
		producer.send(objMessage);

		// Clean up the connection.
		connection.close();
	}
}
