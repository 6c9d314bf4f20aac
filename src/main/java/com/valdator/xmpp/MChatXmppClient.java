/*
 * Keeps one socket connection to a chat server that speaks an XMPP-like XML protocol. connect
 * opens the socket, wraps its output in a Packet, starts the receiver thread and queues a Hello.
 * Outgoing entities are posted to a dedicated send thread, and chat messages pass through
 * MessageDeliveryProcessor so they stay queued until delivery is confirmed. The receiver reads
 * bytes until they end with '>' and appends them to receiveBuffer; getElem then cuts whole
 * elements off the front and tags each with a PacketType that picks its parser. Every state change
 * goes through setState, which posts it to MChatHandler, and the receiver stops once the state
 * becomes DISCONNECTED or ERROR_CONNECT.
 */
package com.valdator.xmpp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.valdator.tools.Util;
import com.valdator.xmpp.request.Entity;
import com.valdator.xmpp.request.Hello;
import com.valdator.xmpp.request.Message;
import com.valdator.xmpp.request.Logout;
import com.valdator.xmpp.response.AuthParser;
import com.valdator.xmpp.response.BroadcastParser;
import com.valdator.xmpp.response.DeliveryReportParser;
import com.valdator.xmpp.response.IqParser;
import com.valdator.xmpp.response.LogoutParser;
import com.valdator.xmpp.response.MChatParser;
import com.valdator.xmpp.response.MessageParser;
import com.valdator.xmpp.response.MsgDeliveryParser;
import com.valdator.xmpp.response.PongParser;
import com.valdator.xmpp.response.PresenceEndParser;
import com.valdator.xmpp.response.PresenceParser;
import com.valdator.xmpp.response.ReadReportParser;
import com.valdator.xmpp.response.ReconnectParser;
import com.valdator.xmpp.response.StreamParser;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MChatXmppClient {
	
	/**
	 * The receiver loop keeps reading only while the state is neither DISCONNECTED nor
	 * ERROR_CONNECT.
	 */
	public enum ConnectionState {
		CONNECTING, CONNECTED, ERROR_CONNECT, RECONNECT, DISCONNECTED;
	}

	protected static Logger logger = Logger.getLogger("com.mChat");
	
	protected Socket mchatSocket;
	protected Thread mchatThread;
	
	/**
	 * Null until connect creates it; while it is null, sendPacket logs and drops any entity that
	 * is not a Message.
	 */
	protected Packet packet;
	private MChatHandler mChatHandler;
	private ConnectionState state;
	/**
	 * Set by getElem for the element it has just returned and read right after by the receiver to
	 * pick a parser; null means the element is skipped.
	 */
	private PacketType packetType;
	private String token;
	private String device;
	private String session;
	private int contactsCount = 0;
	private int rosterLimit = 150;

	protected String host;
	protected int port;

	/**
	 * Text already received but not yet cut into elements; the receiver appends to it and getElem
	 * trims complete elements off its front.
	 */
	private String receiveBuffer = "";
	private Handler mChatSendHandler;
	
	private MessageDeliveryProcessor deliveryProcessor;

	public MChatXmppClient(String host, int port) {
		this.host = host;
		this.port = port;

		// One looper drives MChatHandler and the other runs sendPacket's writes, so network output
		// leaves the caller's thread and goes out in posting order.
		HandlerThread handlerThread = new HandlerThread("MChat-XMPP", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start(); 
		HandlerThread sendThread = new HandlerThread("MChat-XMPP", Process.THREAD_PRIORITY_BACKGROUND);
		sendThread.start();
		
		Looper handlerLooper = handlerThread.getLooper(); 
		Looper sendLooper = sendThread.getLooper();
		
		mChatSendHandler = new Handler(sendLooper);
		// mChatHandler must exist before setState is called, because setState posts through
		// getHandler().
		mChatHandler = new MChatHandler(handlerLooper, this);
		setState(ConnectionState.DISCONNECTED);
		
		deliveryProcessor = new MessageDeliveryProcessor(this);
	}

	
	/**
	 * Returns at once and the write happens later on the send thread, so the caller never sees an
	 * IOException; a failed write sets ERROR_CONNECT unless the client is already DISCONNECTED,
	 * which is the state logout sets before it closes the socket.
	 */
	public synchronized void sendPacket(final Entity entity) {
	  mChatSendHandler.post(new Runnable() {			
			public void run() {
		    try {
		    	  // Messages are handed to deliveryProcessor, which queues them before writing so
		    	  // that unconfirmed ones can still be collected through clearMessageQueue.
		    	  if(entity instanceof com.valdator.xmpp.request.Message) {
		    	    deliveryProcessor.putData((com.valdator.xmpp.request.Message)entity);
		    	  } else {
			  	    if (packet != null) {
			  	    	packet.send(entity);
			        } else {
			          logger.info("packet is null");
			  	    }
		    	  }
  	      } catch(IOException e) {
  				if(!ConnectionState.DISCONNECTED.equals(state)) {
  					logger.throwing(MChatXmppClient.class.getName(), "sendPacket", e);
            setState(ConnectionState.ERROR_CONNECT);
  				}
  			}		    
			}
	  });		
	}

	// Main THREAD receiver
	private Runnable receiver = new Runnable() {
		public void run() {
			try {
				logger.info("-= Start client THREAD =-");
				InputStream istream = mchatSocket.getInputStream();
				XmlPullParserFactory factory = 	XmlPullParserFactory.newInstance();
				factory.setValidating(false);

				while (!state.equals(ConnectionState.DISCONNECTED) && !state.equals(ConnectionState.ERROR_CONNECT)) {
					try {

						// Blocks until the data read so far ends with '>'. Example: if "<iq
						// id='1'>" arrives first, getElem returns an empty string because "/iq>"
						// is missing; once "</iq>" arrives, the whole "<iq id='1'></iq>" is cut on
						// the next pass.
						receiveBuffer += getReply(istream);
						logger.info("Buffer: " + receiveBuffer);
						String xmlElem = getElem();

						// Each pass handles one complete element; an empty result ends the pass
						// and leaves any partial element in the buffer for the next read.
						while (!Util.isEmpty(xmlElem)) {
							logger.info("<<= " + xmlElem);
							
							if (xmlElem.startsWith("<?xml")) {
								xmlElem = xmlElem.substring(21);
							}
							try {
								if(packetType == null) {							  
								  logger.info("--== SKIP ==--");  
								} else {						  
								  XmlPullParser xpp = factory.newPullParser();
  								// Wrapping the fragment in "<a>" gives the pull parser a single
  								// root element.
  								xpp.setInput(new ByteArrayInputStream(("<a>" + xmlElem + "</a>").getBytes()), "UTF-8");
  
  								if (packetType.equals(PacketType.STREAM)) {
  									logger.info("STREAM-PARSER");
  									// STREAM, AUTH, IQ, RECONNECT and LOGOUTOK are parsed inline,
  									// so the next element waits for them; the other types each get
  									// their own thread and may finish in any order.
  									new StreamParser(xpp, getHandler()).run();
  
  								} else if (packetType.equals(PacketType.AUTH)) {
  									logger.info("AUTH-PARSER");
  									new AuthParser(xpp, getHandler()).run(); 
  
  								} else if (packetType.equals(PacketType.IQ)) {
  									logger.info("IQ-PARSER");
  									new IqParser(xpp, getHandler()).run();
  
  								} else if (packetType.equals(PacketType.PRESENCE)) {
  									new Thread(new PresenceParser(xpp, getHandler()), "PRESENCE").
  										start();
  
  								} else if (packetType.equals(PacketType.RECONNECT)) {
  									logger.info("RECONNECT");
  									new ReconnectParser(xpp, getHandler()).run();
  
  								} else if (packetType.equals(PacketType.MESSAGE)) {
  									logger.info("MESSAGE");
  									new Thread(new MessageParser(xpp, getHandler()), "MESAGE").
  										start();
  									
  								} else if (packetType.equals(PacketType.MSG_DELIVERY)) {
  										new Thread(new MsgDeliveryParser(xpp, getHandler()), "MSG-DELIVERY").
  											start();
  								} else if (packetType.equals(PacketType.PONG)) {
  									new Thread(new PongParser(xpp, getHandler()), "PONG").
  										start();
  								} else if (packetType.equals(PacketType.BROADCAST)) {
  									new Thread(new BroadcastParser(xpp, getHandler()), "BROADCAST").
  										start();
  								} else if (packetType.equals(PacketType.LOGOUTOK)) {
  									logger.info("LOGOUT-OK");
  									new LogoutParser(xpp, getHandler()).run();									
  								} else if (packetType.equals(PacketType.MCHAT)) {
  									new Thread(new MChatParser(xpp, getHandler()), "MCHAT").
  										start();
  								} else if (packetType.equals(PacketType.READ_REPORT)) {
  									new Thread(new ReadReportParser(xpp, getHandler()), "READ-REPORT").
  										start();
  								} else if (packetType.equals(PacketType.DELIVERY_REPORT)) {
  									new Thread(new DeliveryReportParser(xpp, getHandler()), "DELIVERY-REPORT").
  										start();
  								} else if (packetType.equals(PacketType.PRESENCE_END)) {
  									logger.info("PRESENCE-END");
  									new Thread(new PresenceEndParser(xpp, getHandler()), "PRESENCE-END").
  										start();
  								}
								
								}
							} catch (XmlPullParserException e) {
								logger.throwing(MChatXmppClient.class.getName(), "client THREAD", e);
							}
							xmlElem = getElem();
						}

					} catch (RuntimeException exc) {
						logger.throwing(MChatXmppClient.class.getName(), "client THREAD", exc);
					}
				}

			} catch (IOException e) {
				if(!ConnectionState.DISCONNECTED.equals(state)) {
					setState(ConnectionState.ERROR_CONNECT);
				}
				logger.throwing(MChatXmppClient.class.getName(), "client THREAD", e);
			} catch (XmlPullParserException e) {
				logger.throwing(MChatXmppClient.class.getName(), "client THREAD", e);
			}						
		}

	};
	
	/**
	 * Stores the state and then posts STATE_CHANGED with it under the "state" key; the handler
	 * receives it on its own looper, not on the calling thread.
	 */
	public void setState(ConnectionState newstate) {
		state = newstate;

		android.os.Message message = getHandler().obtainMessage();

		message.obj = Actions.STATE_CHANGED;
		message.setData(new Bundle());
		message.getData().putSerializable("state", state);
		message.sendToTarget();
	}
	
	public ConnectionState getState() {
    return state;
  }	
	
	public int getRosterLimit() {
		return rosterLimit;
	}
	
	public Packet getPacket() {
	    return this.packet;
	}
	
	/**
	 * DISCONNECTED is set before the socket is closed so that the IOException the receiver then
	 * gets is not reported as ERROR_CONNECT; a null socket before any connect is caught and only
	 * logged.
	 */
	public void logout() {
		logger.info("MChatXmppClient::logout()");
		try {
		  setState(ConnectionState.DISCONNECTED);
  		// close Socket	
  		mchatSocket.close();
    } catch (Exception e) {
    	logger.throwing(MChatXmppClient.class.getName(), "logout", e);
    }
	}
	
	/**
	 * Closes without changing the state, so the receiver's resulting IOException reports
	 * ERROR_CONNECT unless the state is already DISCONNECTED.
	 */
	public void closeSocket() {
    logger.info("MChatXmppClient::closeSocket()");
    try {
      // close Socket 
      mchatSocket.close();
    } catch (Exception e) {
      logger.throwing(MChatXmppClient.class.getName(), "closeSocket", e);
    }
  }
	
	/**
	 * Writes Logout directly on the caller's thread instead of through the send thread;
	 * Packet.send is synchronized, so this write does not interleave with the send thread's
	 * writes. Any failure, including a null packet before connect, is only logged.
	 */
	public void disconnect()  {
		logger.info("MChatXmppClient::disconnect()");
		try {
  		packet.send(new Logout());
    } catch (Exception e) {
    	logger.throwing(MChatXmppClient.class.getName(), "disconnect", e);
    }
	}
	
	/**
	 * Takes effect on the next connect, because getSocket reads host each time.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public void removeMessage(String msgDelivery) {
		deliveryProcessor.removeData(msgDelivery);
	}
	
	/**
	 * Returns the messages still awaiting confirmation and empties the queue.
	 */
	public Queue<com.valdator.xmpp.request.Message> clearMessageQueue() {
		return deliveryProcessor.getSendQueue();
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getToken() {
		return this.token;
	}

	public String getDevice() {
		return this.device;
	}

	public String getSession() {
		return this.session;
	}
	
	public int getContactsCount() {
		return this.contactsCount;
	}
	
	public void setContactsCount(int count) {
		this.contactsCount = count;
	}


	protected Socket getSocket() throws IOException {
		return new Socket(host, port);
	}

	/**
	 * Blocks the calling thread while the socket opens. The packet is created and the receiver is
	 * started before Hello is posted, so the Hello write finds a Packet and the server's reply is
	 * read.
	 */
	public void connect() {
		logger.entering("com.valdator.xmpp.MChatXmppClient",	"connect()");
		try {
			setState(ConnectionState.CONNECTING);
			logger.info("Connect to " + host + ":" + port);
			mchatSocket = getSocket();
			
			// A read that waits longer than 60000 ms throws SocketTimeoutException, an
			// IOException, which ends the receiver with ERROR_CONNECT.
			mchatSocket.setSoTimeout(60000);
			this.packet = new Packet(mchatSocket.getOutputStream());

			mchatThread = new Thread(receiver, "MChat-XMPP_CLIENT");
			mchatThread.start();

			sendPacket(new Hello());

		} catch (UnknownHostException e) {
			// An unknown host waits one second before ERROR_CONNECT is reported.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				logger.throwing("com.valdator.xmpp.MChatXmppClient", "connect()", e1);
			}
			setState(ConnectionState.ERROR_CONNECT);
			logger.throwing("com.valdator.xmpp.MChatXmppClient", "connect()", e);
		} catch (IOException e) {
			setState(ConnectionState.ERROR_CONNECT);
			logger.throwing("com.valdator.xmpp.MChatXmppClient", "connect()", e);
		}
	}

	public MChatHandler getHandler() {
		return mChatHandler;
	}

	private String getReply(InputStream inputStream) throws IOException {
		return getReply(inputStream, "UTF-8");
	}

	/**
	 * The bytes always end with '>', a single-byte character in UTF-8, so decoding never meets a
	 * multi-byte character cut off at the end of the data; null is returned if the encoding is
	 * unsupported.
	 */
	private String getReply(InputStream inputStream, String enc) throws IOException {	

		String retVal = null;

		logger.entering("com.valdator.xmpp.MChatXmppClient", "getReply(" + inputStream + ", " + enc + ")");

		byte[] response = getResponseData(inputStream);

		if (response != null) {
			try {
				if (enc == null) {
					enc = "UTF-8";
				}
				retVal = new String(response, enc);
				logger.exiting("com.valdator.xmpp.MChatXmppClient", "getReply", retVal);
				return retVal;
			} catch (UnsupportedEncodingException e) {
					logger.throwing(getClass().getName(), "getReply", e);
			}
		}
		logger.exiting("com.valdator.xmpp.MChatXmppClient", "getReply", retVal);
		return retVal;
	}

	// Reads until the collected data ends with '>'
	private byte[] getResponseData(InputStream inputStream) throws IOException {
		logger.entering("com.valdator.xmpp.MChatXmppClient", "getResponseData(" + inputStream + ")");
		byte retVal[] = null;

		// A '>' inside a chunk does not stop the loop; only a chunk whose last byte is '>' does,
		// even when that byte closes only an opening tag. getElem then waits for the rest.
		while (retVal == null || retVal[retVal.length - 1] != '>') {
			byte chunk[] = getData(inputStream);
			if (retVal == null) {
				retVal = chunk;
				continue;
			}
			retVal = Util.byteArraysJoin(retVal, chunk);
		}
		logger.exiting("com.valdator.xmpp.MChatXmppClient", "getResponseData",	retVal);
		return retVal;
	}

	/**
	 * Blocks for one byte and then takes as many more as available() reports. Example: first byte
	 * '<' with 9 more available gives a 10-byte array filled by repeated reads. A -1 on the first
	 * read becomes an EOFException.
	 */
	private byte[] getData(InputStream inputStream) throws IOException {
		int firstByte, available, filled;
		byte buf[] = null;
		firstByte = inputStream.read();
		if (firstByte == -1) {
			throw new EOFException("Connection closed by server");
		}
		available = inputStream.available();
		buf = new byte[available + 1];
		buf[0] = (byte) firstByte;
		filled = 1;
		while (filled < available + 1 && filled != -1) {
			filled += inputStream.read(buf, filled, buf.length - filled);
		}
		return buf;
	}

	// Cuts the next complete element off the receive buffer and sets its packet type
	private String getElem() {

		String retVal;
		int i = 0;
		// Reset first so that an element that stays unmatched never carries the previous element's
		// type.
		packetType = null;

		if (receiveBuffer.startsWith("<?xml")) {

			// Each "indexOf > 0" check waits for the closing marker; while it is missing, i stays
			// 0 and nothing is cut.
			if (receiveBuffer.indexOf("/stream:features>") > 0) {
				packetType = PacketType.STREAM;
				// 17 is the length of "/stream:features>", so the cut ends just after the closing
				// tag; the other branches add their own marker lengths in the same way, such as 9
				// for "/success>" and 4 for "/iq>".
				i = receiveBuffer.indexOf("/stream:features>") + 17;
			}

		} else if (receiveBuffer.startsWith("<success")) {
			if (receiveBuffer.indexOf("/success>") > 0) {
				packetType = PacketType.AUTH;
				i = receiveBuffer.indexOf("/success>") + 9;
			}
		} else if (receiveBuffer.startsWith("<failure")) {
				if (receiveBuffer.indexOf("/failure>") > 0) {
					packetType = PacketType.AUTH;
					i = receiveBuffer.indexOf("/failure>") + 9;
			}
		} else if (receiveBuffer.startsWith("<iq")) {
			if (receiveBuffer.indexOf("/iq>") > 0) {
				packetType = PacketType.IQ;
				i = receiveBuffer.indexOf("/iq>") + 4;
			}
		} else if (receiveBuffer.startsWith("<pong/>")) {
			i = 7;
			packetType = PacketType.PONG;
		} else if (receiveBuffer.startsWith("<presence ")) {
			// The tag is self-closing when the first "/>" sits just before the first ">". Example:
			// in "<presence a/>", "/>" is at 11 and ">" at 12, so 13 characters are cut; otherwise
			// the element is cut only once "/presence>" has arrived.
			if (receiveBuffer.indexOf("/presence>") > 0 && receiveBuffer.indexOf("/>") + 1 != receiveBuffer.indexOf(">")) {
				packetType = PacketType.PRESENCE;
				i = receiveBuffer.indexOf("/presence>") + 10;
			} else if (receiveBuffer.indexOf("/>") + 1 == receiveBuffer.indexOf(">")) {
				packetType = PacketType.PRESENCE;
				i = receiveBuffer.indexOf("/>") + 2;
			}
		} else if (receiveBuffer.startsWith("<message")) {
			if (receiveBuffer.indexOf("/message>") > 0) {
				packetType = PacketType.MESSAGE;
				i = receiveBuffer.indexOf("/message>") + 9;
			}
		} else if (receiveBuffer.startsWith("<reconnect")) {
			if (receiveBuffer.indexOf("/reconnect>") > 0) {
				packetType = PacketType.RECONNECT;
				i = receiveBuffer.indexOf("/reconnect>") + 11;
			}
		} else if (receiveBuffer.startsWith("<msg_delivery")) {
			if (receiveBuffer.indexOf("/msg_delivery>") > 0) {
				packetType = PacketType.MSG_DELIVERY;
				i = receiveBuffer.indexOf("/msg_delivery>") + 14;
			}
		} else if (receiveBuffer.startsWith("<broadcast")) {
			if (receiveBuffer.indexOf("/broadcast>") > 0) {
				packetType = PacketType.BROADCAST;
				i = receiveBuffer.indexOf("/broadcast>") + 11;
				
				// A carriage return right after a broadcast is cut together with it.
				if(receiveBuffer.startsWith("\r", i)) {
				  i++;
				}				
			}
		} else if (receiveBuffer.startsWith("<logoutok")) {
			if (receiveBuffer.indexOf("logoutok/>") > 0) {
				packetType = PacketType.LOGOUTOK;
				i = receiveBuffer.indexOf("logoutok/>") + 10;
			}
		} else if (receiveBuffer.startsWith("<read_report")) {
			if (receiveBuffer.indexOf("/read_report>") > 0) {
				packetType = PacketType.READ_REPORT;
				i = receiveBuffer.indexOf("/read_report>") + 13;
			}
		} else if (receiveBuffer.startsWith("<delivery_report")) {
			if (receiveBuffer.indexOf("/delivery_report>") > 0) {
				packetType = PacketType.DELIVERY_REPORT;
				i = receiveBuffer.indexOf("/delivery_report>") + 17;
			}
		} else if (receiveBuffer.startsWith("<presence-end")) {
			packetType = PacketType.PRESENCE_END;
			i = receiveBuffer.indexOf("presence-end/>") + 14;
		} else {
			// Whitespace or an unknown element is skipped up to the next element
			i = Math.max(receiveBuffer.indexOf("<", 1), 0);
		}
		// When i is 0, because an element is incomplete or there is no later '<' after unknown
		// text, this returns an empty string and leaves the buffer unchanged.
		retVal = receiveBuffer.substring(0, i);
		receiveBuffer = receiveBuffer.substring(i);
		return retVal;
	}

}
