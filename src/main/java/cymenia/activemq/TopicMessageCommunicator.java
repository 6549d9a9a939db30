package cymenia.activemq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

import cymenia.messages.Message;

public class TopicMessageCommunicator implements Runnable {
	private String name;
	private String url = ActiveMQConnection.DEFAULT_BROKER_URL;
	private List<String> topics;
	private Connection connection;
	private ArrayList<Message> receivedMessages = new ArrayList<>();
	private ArrayList<Message> sentMessages = new ArrayList<>();
	protected boolean isStarted = false;

	public TopicMessageCommunicator(String name, List<String> topics) {
		this.name = name;
		this.topics = topics;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Message> getReceivedMessages() {
		return receivedMessages;
	}

	public ArrayList<Message> getSentMessages() {
		return sentMessages;
	}

	/**
	 * Process received JMS message.
	 * 
	 * @param message
	 */
	private void consumeMessage(javax.jms.Message message) {
		if (message instanceof TextMessage) {
			// Cast the message as a text message.
			TextMessage textMessage = (TextMessage) message;

			try {
				// This code block will only execute if the message is a text
				// message.
				System.out.println(name + " received " + textMessage.getText());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		if (message instanceof ObjectMessage) {
			ObjectMessage objMessage = (ObjectMessage) message;
			try {
				Object obj = objMessage.getObject();
				if (obj instanceof Message) {
					receivedMessages.add((Message)obj);
				}
			} catch (JMSException e) {
				e.printStackTrace();
			}
			consumeObjectMessage(objMessage);
		}
	}

	protected void consumeObjectMessage(ObjectMessage objMessage) {
		try {
			Object obj = objMessage.getObject();
			if (obj instanceof Message) {
				Message objMsg = (Message)obj;
				System.out.println(name + " received " + objMsg);
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public void start() throws JMSException {

		try {
			// Create a ConnectionFactory
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
			connectionFactory.setTrustedPackages(new ArrayList<String>(
					Arrays.asList("java.lang", "java.util", "cymenia.messages", "messages")));
			// Create a Connection
			this.connection = connectionFactory.createConnection();

			// Create a Session
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// Create the destinations and add listeners for multiple topics.
			for (String topic : topics) {
				// Create the destination.
				Destination destination = session.createTopic(topic);

				// Create a MessageConsumer from the Session to the Topic.
				MessageConsumer consumer = session.createConsumer(destination);
				// Set a MessageListener in the MessageConsumer.
				TopicMessageListener topicListner = new TopicMessageListener(this);
				consumer.setMessageListener(topicListner);
			}
			// Start the connection so that messages will be processed.
			connection.start();

			// Run a background thread for this communicator.
			Thread commThread = new Thread(this);
			commThread.start();
			isStarted = true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void run() {

	}

	/**
	 * A simple class that implements the JMS MessageListener interface. Using
	 * this class, we can asynchronously process messages as they come in.
	 *
	 */
	class TopicMessageListener implements MessageListener {
		private TopicMessageCommunicator communicator;

		public TopicMessageListener(TopicMessageCommunicator communicator) {
			this.communicator = communicator;
		}

		@Override
		public void onMessage(javax.jms.Message message) {
			this.communicator.consumeMessage(message);
		}
	}

	public void sendMessage(Message message) throws JMSException {
		if (this.connection != null) {

			// Create a Session
			Session session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// Create the destination
			Destination destination = session.createTopic(message.getMessageType().toString());

			// Create the MessageProducer
			MessageProducer producer = session.createProducer(destination);

			ObjectMessage objMessage = session.createObjectMessage(message);

			// Send the message
			producer.send(objMessage);
			session.close();
			
			// Add the message to the sent messages list.
			this.sentMessages.add(message);
		}		
	}

	public void stop() {
		try {
			if (this.connection != null)
				this.connection.close();
			this.isStarted = false;
		} catch (JMSException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) throws JMSException {
		List<String> topics = new ArrayList<String>();
		topics.add("SIRO_OCCUPANCY");
		topics.add("SIRO_DISPATCHING");

		// Test the consumer with two topics.
		TopicMessageCommunicator consumer = new TopicMessageCommunicator("TOPICConsumer", topics);
		consumer.start();
	}
}
