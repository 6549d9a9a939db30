/*
 * Listens on one local TCP endpoint and exchanges messages with two peers, PULSim and RadioLib,
 * whose hosts default to loopback and whose ports come from system properties. A caller picks the
 * endpoint, calls one initialize method to bind a non-blocking server channel, then runs the
 * instance on its own thread. run() accepts connections, decodes each read chunk by its message
 * type, hands the result to every registered listener and keeps it in receivedMessages. Sending
 * opens a fresh connection per message and records it in sentMessages, and stop() ends the loop
 * and closes the server channel.
 */
package cymenia.messages.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import cymenia.messages.Message;
import cymenia.messages.MessageType;
import cymenia.messages.MetaMessage_Rad_PUL;
import cymenia.messages.OccupancyMessage;

public class MessageCommunicator implements Runnable {

	private String name;
	private ServerSocketChannel serverSocketChannel;
	/**
	 * Listeners are called in registration order; addMessageListener rejects one already present
	 * by equals.
	 */
	private ArrayList<IMessageListener> messageListeners;
	/**
	 * Filled by the thread running run(), while sentMessages is filled by whichever thread calls
	 * the send methods; the getters return these same lists.
	 */
	private ArrayList<Message> receivedMessages = new ArrayList<Message>();
	private ArrayList<Message> sentMessages = new ArrayList<Message>();
	
	/**
	 * Allows a single bind and keeps run() looping; set by initializeConnection and cleared by
	 * stop().
	 */
	protected boolean isInitialized = false;
	
	private String urlPULSim = "127.0.0.1";
	private String urlRadioLib = "127.0.0.1";
	/**
	 * Read from the system properties cymenia.pulsim.port and cymenia.radiolib.port when the
	 * object is built, falling back to 8000 and 9000; the setters override them.
	 */
	private int portPULSim = Integer.getInteger("cymenia.pulsim.port", 8000);
	private int portRadioLib = Integer.getInteger("cymenia.radiolib.port", 9000);
	
	public MessageCommunicator(String name) {
		this.name = name;
		messageListeners = new ArrayList<IMessageListener>();
	}
	
	public String getName() {
		return name;
	}

	public void setPULSimConn(String url, int port) {
		this.urlPULSim = url;
		this.portPULSim = port;
	}
	
	public void setRadioLibConn(String url, int port) {
		this.urlRadioLib = url;
		this.portRadioLib = port;
	}
	
	public void addMessageListener(IMessageListener listener) {
		if (!messageListeners.contains(listener)) {
			messageListeners.add(listener);
		}
	}
	
	public ArrayList<Message> getReceivedMessages() {
		return receivedMessages;
	}
	
	public ArrayList<Message> getSentMessages() {
		return sentMessages;
	}
	
	public void initializePULSimConn() {
		initializeConnection(this.urlPULSim, this.portPULSim);
	}
	
	public void initializeRadioLibConn() {
		initializeConnection(this.urlRadioLib, this.portRadioLib);
	}
	
	private void initializeConnection(String url, int port) {
		// Only the first successful call binds, so calling initializeRadioLibConn after
		// initializePULSimConn leaves the server on the PULSim endpoint; after a failed bind the
		// flag stays false and run() returns at once.
		if (!isInitialized) {
			try {
				serverSocketChannel = ServerSocketChannel.open();
				serverSocketChannel.bind(new InetSocketAddress(url, port));
				//blocking mode is off
				serverSocketChannel.configureBlocking(false);
				isInitialized = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
	
		while (isInitialized) {
			try {
				SocketChannel socketChannel = null;
				if (serverSocketChannel.isOpen()) {
					// In non-blocking mode accept returns null when no client is waiting, and the
					// loop simply polls again.
					socketChannel = serverSocketChannel.accept();      
				}
	 
				if (socketChannel != null) {
					// One 2048-byte buffer serves every read on this connection, and the chunk
					// returned by each read is decoded on its own.
					ByteBuffer byteBuffer = ByteBuffer.allocate(2048);    
					boolean isValidMessage = false;
					
					try {
						while (socketChannel.read(byteBuffer) != -1) {
							//Make buffer ready for read
							byteBuffer.flip();
							
							//check type of message
							MessageType type = Message.getMessageType(byteBuffer);

							//decode byteBuffer
							Message message = null;
							// PUL_OCCUPANCY and RAD_METAMESSAGE use their dedicated decoders; any
							// other type goes through the generic Message.create and is printed.
							switch (type) {
								case PUL_OCCUPANCY:
									message = OccupancyMessage.createFromSocket(byteBuffer);
									break;
								case RAD_METAMESSAGE:
									message = MetaMessage_Rad_PUL.createFromSocket(byteBuffer);
									break;
								default:
									//TODO throw error
									message = Message.create(byteBuffer);
									System.out.println(message);
									break;
							}
							
							//clear buffer for next read
							byteBuffer.clear();
							
							//publish to listeners and store in receivedMessages
							if (message != null) {
								for (IMessageListener listener : messageListeners) {
									// Listeners run on this thread before the message is stored,
									// so a slow listener delays accepting the next connection.
									listener.onMessage(message);
								}
								receivedMessages.add(message);
								isValidMessage = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					socketChannel.close();
					
					// If no chunk produced a message, as with an empty connection or a decoder
					// exception caught above, the buffer contents are still wrapped and stored so
					// the attempt shows up in receivedMessages.
					if (!isValidMessage) {
						Message message = Message.create(byteBuffer);
						System.out.println("false message" + message);
						receivedMessages.add(message);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void sendToRadioLib(Message message) {
			sendMessage(message, this.urlRadioLib, this.portRadioLib);
	}
	
	public void sendToPULSim(Message message) {
		
		sendMessage(message, this.urlPULSim, this.portPULSim);
	}
	
	/**
	 * Sends one four-byte integer -1, big-endian as ByteBuffer defaults, to the PULSim endpoint;
	 * it is not added to sentMessages.
	 */
	public void sendToPULSimFalseMessage() {
		try {
			SocketChannel socketChannel = SocketChannel.open();
			socketChannel.connect(new InetSocketAddress(this.urlPULSim, this.portPULSim));
			socketChannel.configureBlocking(false);
		
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);	
			byteBuffer.putInt(-1);
			byteBuffer.flip();
			socketChannel.write(byteBuffer);
			byteBuffer.clear();
			socketChannel.close();
		} catch (IOException e) {
			System.out.println(this.urlPULSim + ": " + this.portPULSim);
			System.out.println("False Message");
		}
	}
	
	/**
	 * Connects while still blocking so the connection is established before switching to
	 * non-blocking for the write; the message is recorded only if no IOException occurred.
	 */
	public void sendMessage(Message message, String url, int port) {
		try {
			SocketChannel socketChannel = SocketChannel.open();
			socketChannel.connect(new InetSocketAddress(url, port));
			socketChannel.configureBlocking(false);
		
			ByteBuffer byteBuffer = message.toByteBuffer();	
			socketChannel.write(byteBuffer);
			byteBuffer.clear();
			socketChannel.close();
			
			sentMessages.add(message);
		} catch (IOException e) {
			System.out.println(url + ": " + port);
			System.out.println(e.getMessage());
		}
	}
	
	public void stop() {
		// Clearing the flag first lets run() leave its loop after the current pass, and closing
		// the channel makes that pass skip accept.
		isInitialized = false;
		try {
			serverSocketChannel.socket().close();
			serverSocketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
