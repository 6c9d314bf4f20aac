/*
 * Holds outgoing chat messages until their delivery is confirmed. putData queues a message and
 * writes it through the client's Packet, removeData drops it by its msgDelivery hash, and
 * getSendQueue hands back whatever is left and clears the queue. All three methods lock both the
 * processor and the queue.
 */
package com.valdator.xmpp;

import com.valdator.xmpp.request.Message;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

public class MessageDeliveryProcessor {

  private static Logger logger = Logger.getLogger("com.mChat");
  private final LinkedList<com.valdator.xmpp.request.Message> sendQueue = new LinkedList<Message>();
  private MChatXmppClient client;
  
  public MessageDeliveryProcessor(MChatXmppClient client) {
    this.client = client;
  }
  
  public synchronized Queue<Message> getSendQueue() {
        
    synchronized (sendQueue) {
      LinkedList<com.valdator.xmpp.request.Message> tmpQueue = new LinkedList<com.valdator.xmpp.request.Message>();
      
      tmpQueue.addAll(sendQueue);
      sendQueue.clear();
      
      return tmpQueue;
    }
  }
  
  public synchronized void putData(com.valdator.xmpp.request.Message entity) throws IOException {
    synchronized (sendQueue) {
      // The message is queued before the write, so it stays queued if the write throws or no
      // Packet exists yet.
      sendQueue.offer(entity);
      sendQueue.notify();
      if(client != null && client.getPacket() != null) {
        client.getPacket().send(entity);
      }
    }
  }

  public synchronized void removeData(String hash) {
    synchronized (sendQueue) {
      
      com.valdator.xmpp.request.Message result = null;
      
      // Only the first message with a matching hash is removed; an unknown hash removes nothing.
      for(com.valdator.xmpp.request.Message e : sendQueue) {
        if(e.getMsgDelivery().equals(hash)) {
          result = e;
          break;
        }
      }
      
      if(result != null) {
        sendQueue.remove(result);
        logger.info("Message [" + result.getMsgDelivery() + "] delivered");    
      }
      
      sendQueue.notify();
    }
  }
}
